/*
 * Builds in-memory rating lookup caches from database tables and runs the billing reads and writes
 * around them. Each load method assembles one SELECT whose rows carry a tagged key and its values
 * as text, then hands it to a cache's loadDataFromDB with TYPE_QUERY_ID. Most of the remaining
 * methods open a connection from a new DatabasePooling, run one statement or stored function, and
 * release it through close() in a finally block. Errors are printed rather than thrown, so callers
 * read failure from the return value: "", "0", an exception's text, or a cache as it stood when
 * loading failed.
 */
package net.jalnevex;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.cache.BestMatchCache;
import net.cache.MultipleCache;
import net.cache.MultipleValidityCache;
import net.conf.Props;
import net.db.DataAccess;
import net.db.DatabasePooling;
import net.utils.InitializationException;

import org.apache.log4j.Logger;

public class FixRarams {

    /**
     * Shared by toGprsCdr and Insert_data only; every other database method takes its own pooled
     * connection per call.
     */
    private DataAccess da = new DataAccess();
    
	 private static final int TYPE_QUERY_ID = 1;
	 private static final int TYPE_REF_ID = 2;
	 
	 
	// Closes what a call opened, also after a failure; a transaction left open is rolled back.
	private static void close(ResultSet rs, Statement stmt, Connection cn){
		// Each resource closes in its own try, so a failure closing the result set or statement
		// still lets the connection be rolled back and closed.
		try{ if(rs!=null) rs.close(); }catch(Exception e){}
		try{ if(stmt!=null) stmt.close(); }catch(Exception e){}
		try{ if(cn!=null && !cn.isClosed() && !cn.getAutoCommit()) cn.rollback(); }catch(Exception e){}
		try{ if(cn!=null) cn.close(); }catch(Exception e){}
	}

	public BestMatchCache loadZone(){
		BestMatchCache zoneCache = null;
		try{
			zoneCache = new BestMatchCache();	
			   
			 // One text column per row, e.g. prefix '+84%' with id 12: '%' and '_' are stripped
			 // and '+' becomes '00', giving "TEL;0084;12".
			 String sSQL = "SELECT   'TEL;'||replace(replace(replace(a.prefix,'%',''),'_',''),'+','00') ||';'||a.call_prefix_id prefix"; 
			 sSQL += " FROM   rating.call_prefix a,  rating.service_mapping_detail b"; 
			 sSQL += " WHERE   (   a.call_prefix_id = b.a_call_prefix_id"; 
			 sSQL += "         OR b.a_call_prefix_id IS NOT NULL"; 
			 sSQL += "         OR b.a_call_prefix_id IS NULL)"; 
			 sSQL += "        AND a.call_prefix_id = b.b_call_prefix_id"; 
			 // Longest cleaned prefixes load first, so a longer prefix precedes any shorter one it
			 // starts with.
			 sSQL += " order by length(replace(replace(a.prefix,'%',''),'_','')) desc"; 

		   zoneCache.loadDataFromDB("Zone", sSQL,null,null,TYPE_QUERY_ID);
		}catch(InitializationException e){
			e.printStackTrace();
		}
		// When InitializationException is caught this is returned as it stands, so callers may get
		// null or a cache whose load failed; the same holds for every load method below.
		return zoneCache;
	}
	
	
	public BestMatchCache load_Tarrif_Plan(){
		BestMatchCache tariffPlan = null;
		try{
			tariffPlan = new BestMatchCache();	
			 // Key "TRF;" + a prefix + "000" + b prefix + "000" + call type, then service code and
			 // tariff plan after ';' (a=5, b=7, type=1 gives "TRF;500070001;...").
			 String sSQL = " SELECT  'TRF;'||a.a_call_prefix_id||'000'||a.b_call_prefix_id||'000'||b.call_type_id||';'||b.service_code_id||';'|| b.tariff_plan_id tarriff_plan";
			 sSQL += " FROM service_mapping_detail a, service_mapping_offer b "; 
			 sSQL += " WHERE a.service_mapping_offer_id = b.service_mapping_offer_id"; 
			 // Newest from_date first; nvl(...,-1) places rows with no a prefix after those that
			 // have one.
			 sSQL += " order by from_date DESC, nvl(a.a_call_prefix_id,-1) DESC, b_call_prefix_id DESC"; 

			tariffPlan.loadDataFromDB("TARIFF_PLAN", sSQL,null,null,TYPE_QUERY_ID);
		}catch(InitializationException e){
			 e.printStackTrace();
		}
		return tariffPlan;
	}
	
	public BestMatchCache get_time_day(){
		BestMatchCache dayCache = null;
		try{
			dayCache = new BestMatchCache();	
			 // A constant row from dual; no table is read.
			 String sSQL = "Select '2;3;4;5' aa from dual";

			dayCache.loadDataFromDB("TARIFF_PLAN", sSQL,null,null,TYPE_QUERY_ID);
		}catch(InitializationException e){
			 e.printStackTrace();
		}
		return dayCache;
	}

		public BestMatchCache load_Regions(){ 
			BestMatchCache regionCache = null;
			try{
				regionCache = new BestMatchCache();	
				 // E.g. tariff plan 2, prefix 15, region 9 gives "REG;200015;9".
				 String sSQL = "select 'REG;'||a.tariff_plan_id||'000'||a.call_prefix_id||';'||a.region_id region_key ";
				 sSQL += " from  call_prefix_region a  ";
				 
				 regionCache.loadDataFromDB("REGIONS", sSQL,null,null,TYPE_QUERY_ID);
			}catch(InitializationException e){
				 e.printStackTrace();
			}
			return regionCache;
		}
		public BestMatchCache load_Property(){ 
			BestMatchCache propertyCache = null;
			try{
				propertyCache =  new BestMatchCache();	
				 // E.g. property code VIP with id 4 gives "PRO;VIP00000;4".
				 String sSQL = "select 'PRO;'||property_code||'00000;'||ext_property_id ";
				 sSQL += " from rating.ext_property";
				 
				 propertyCache.loadDataFromDB("PROPERTY", sSQL,null,null,TYPE_QUERY_ID);
			}catch(InitializationException e){
				 e.printStackTrace();
			}
			return propertyCache;
		}
		
		public BestMatchCache load_Profiles(){ 
			BestMatchCache profileCache = null;
			 try{
				 profileCache =  new BestMatchCache();
				 // Each missing region or property is filled with '111111', so every key has all
				 // segments even when columns are null; the segments are joined without
				 // separators.
				 String sSQL = " select 'PROF;'||tariff_plan_id||nvl(org_region_id,'111111')||nvl(ter_region_id,'111111')||nvl(ext_property_id,'111111')||';'|| class_group_id profile_key";
				 sSQL += " from class_profile";

				 profileCache.loadDataFromDB("PROFILES", sSQL,null,null,TYPE_QUERY_ID);
			 }catch(InitializationException e){
				 e.printStackTrace();
			 }
			 return profileCache;
		 }
		
		
		public BestMatchCache load_Class_Groups(){ 
		BestMatchCache classGrpCache = null;
		try{
			classGrpCache =  new BestMatchCache();
			 // Rows become "CLR;group;diagram".
			 String sSQL = " SELECT 'CLR;'||class_group_id||';'||charging_diagram_id FROM class_group_charging_diagram ";
			 classGrpCache.loadDataFromDB("CLASS_GROUP", sSQL,null,null,TYPE_QUERY_ID);
		}catch(InitializationException e){
			 e.printStackTrace();
		}
		return classGrpCache;
		}
		public BestMatchCache load_Charge_Diagram(){
		BestMatchCache chargeDiagram = null;
		try{
			chargeDiagram =  new BestMatchCache();
			 String sSQL = " select 'CHD;'||a.charging_diagram_id||';'||a.calendar_id||';'||a.charging_method_id charge_code from charging_diagram_detail a, currency b";
					// The join keeps only detail rows whose currency_id exists in currency; rows
					// become "CHD;diagram;calendar;method".
					sSQL += "  where b.currency_id = a.currency_id";
			chargeDiagram.loadDataFromDB("CHARGE_DIAGRAM", sSQL,null,null,TYPE_QUERY_ID);
		
		}catch(InitializationException e){
			 e.printStackTrace();
		}
		return chargeDiagram;
		}
		public BestMatchCache load_Charge_Method(){
			BestMatchCache chargeMethod = null;
		try{
			chargeMethod =  new BestMatchCache();
			 // Rows become "CHM;method;detail;block_unit;free_volume".
			 String sSQL = " select 'CHM;'||charging_method_id||';'||cm_detail_id||';'|| block_unit||';'||free_volume code	 from charging_method_detail" ; 
			chargeMethod.loadDataFromDB("CHARGE_METHOD", sSQL,null,null,TYPE_QUERY_ID);
		
		}catch(InitializationException e){
			 e.printStackTrace();
		}
		return chargeMethod;
		}
		
		public MultipleValidityCache load_Time_Frame(){
			MultipleValidityCache tfrCache = null;
			try{
				tfrCache = new MultipleValidityCache();
				 String sSQL = "SELECT     ";
						sSQL += " 'TFR' cacheGroup,";
						// The code is calendar_id, "0000" and a weekday digit: calendar 3 on
						// MONDAY gives "300002".
						sSQL += " a.calendar_id || '0000' ";
						// The match is exact, so a day spelled in lower case or any other value
						// falls to '9'.
						sSQL += " || CASE day";
						sSQL += "         WHEN 'MONDAY' THEN '2'";
						sSQL += "         WHEN 'TUESDAY' THEN '3'";
						sSQL += "         WHEN 'WEDNESDAY' THEN '4'";
						sSQL += "         WHEN 'THURSDAY' THEN '5'";
						sSQL += "         WHEN 'FRIDAY' THEN '6'";
						sSQL += "         WHEN 'SATURDAY' THEN '7'";
						sSQL += "        WHEN 'SUNDAY' THEN '8'";
						sSQL += "         ELSE '9'";
						sSQL += "     END code,";
						// Start and end are text "dd/mm/yyyy" plus a space and the time column.
						sSQL += " TO_CHAR (from_date, 'dd/mm/yyyy')";
						sSQL += "|| ' '";
						sSQL += "|| from_time from_start ";
						// A row with no end date stays valid: it gets the end date 31/12/9999.
						sSQL += " , NVL (TO_CHAR (TO_DATE, 'dd/mm/yyyy'), '31/12/9999')";
						sSQL += " || ' '";
						sSQL += "|| to_time from_to ";
						// Unlike the single-column loaders, this query returns separate columns:
						// group, code, start, end and time frame id.
						sSQL += " ,a.time_frame_id ";
						sSQL += " FROM   calendar_detail a, time_frame b";
						sSQL += " WHERE   b.time_frame_id = a.time_frame_id ";

				 tfrCache.loadDataFromDB("TIME_FRAME", sSQL,null,null,TYPE_QUERY_ID);
			 }catch(InitializationException e){
				 e.printStackTrace(); 
			 }	
			return tfrCache;
		}
		
		public MultipleCache load_Charge_Price(){ 
			MultipleCache chargePrice = null;
			System.out.println("-------load_Charge_Price---------------------- " );
		try{
			chargePrice =  new MultipleCache();	
			 // Key cm_detail_id + "00000" + time_frame_id (detail 4, frame 2 gives "4000002"); the
			 // step order keeps each key's price steps in sequence.
			 String sSQL = " select 'PRI',cm_detail_id||'00000'||time_frame_id,num_blocks,repeat_times,charge price_code from rating.charging_price order by step" ; 
			 System.out.println("-------sSQL: " + sSQL );  
			 chargePrice.loadDataFromDB("CHARGE_PRICE", sSQL,null,null,TYPE_QUERY_ID);
		}catch(InitializationException e){
			 e.printStackTrace();
		}
		return chargePrice;
		}
		public BestMatchCache load_Providers(){ 
			BestMatchCache providerCache = null;
		try{
			providerCache =  new BestMatchCache();	
			 // Rows become "PROV;prefix;matinh", ordered by prefix.
			 String sSQL = " SELECT 'PROV;'||a.prefix||';'||a.matinh PROV FROM rating.providers a order by prefix" ; 
			 providerCache.loadDataFromDB("PROV", sSQL,null,null,TYPE_QUERY_ID);
		}catch(InitializationException e){
			 e.printStackTrace();
		}
		return providerCache;
		}
		public String toGprsCdr(String tmp_tbl_name, String funcLoader, String dbName){
			try{
				// funcLoader is pasted into the anonymous block text, and tmp_tbl_name is passed
				// to getValue as its argument array.
				return da.getValue("begin ?:=" + funcLoader + "; end;", new String[]{tmp_tbl_name});
			}catch(Exception e){
				e.printStackTrace();
				// The exception text comes back in place of a result, so a caller can tell it from
				// a value only by its content.
				return e.toString();
			}
		}
		public MultipleCache load_Charge_Sub(){ 
			MultipleCache chargeSub = null;
			System.out.println("-------load_Charge_Subriber---------------------- " );
		try{
			chargeSub =  new MultipleCache();	
			 // Same table as load_Charge_voice, loaded here as separate columns into a
			 // MultipleCache.
			 String sSQL = "select 'PRSUB',id, from_amount, to_amount, price from billing.cost_sub_mvnp" ; 
			 System.out.println("-------sSQL: " + sSQL );  
			 chargeSub.loadDataFromDB("CHARGE_PRICE_SUB", sSQL,null,null,TYPE_QUERY_ID);
		}catch(InitializationException e){
			 e.printStackTrace();
		}
		return chargeSub;
		}
		
		public BestMatchCache load_Charge_voice(){ 
			BestMatchCache chargeVoice = null;
		try{
			chargeVoice =  new BestMatchCache();
			 // Same rows as load_Charge_Sub, joined into one "PRVOICE;id;from;to;price" string for
			 // a BestMatchCache.
			 String sSQL = " select 'PRVOICE;'||id||';'||from_amount||';'||to_amount||';'||price from billing.cost_sub_mvnp";
			 chargeVoice.loadDataFromDB("CHARGE_VOICE", sSQL,null,null,TYPE_QUERY_ID);
		
		}catch(InitializationException e){
			 e.printStackTrace();
		}
		return chargeVoice;
		}
		public String Insert_data(String funcLoader){
			try{
				// Like toGprsCdr, but with no argument; on failure the exception text is returned.
				return da.getValue_fun("begin ?:=" + funcLoader + "; end;");
			}catch(Exception e){
				e.printStackTrace();
				return e.toString();
			}
		}
		public String Get_CostVoice(long duration, String calltype){ 
		Connection cn = null;
		CallableStatement stmt = null;
		String result = "";
		try {
		DatabasePooling pool = new DatabasePooling();
		cn = pool.getConnection();
		String query = "{? = call billing.get_price_voice(?,?)}";
		stmt = cn.prepareCall(query);
		// Index 1 is the function result; calltype and duration fill the two call arguments in
		// that order.
		stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
		stmt.setString(2, calltype);
		stmt.setLong(3, duration);
		stmt.execute();
		result = stmt.getString(1);
				
		} catch (Exception e) { 
		e.printStackTrace();
		} finally {
		close(null, stmt, cn);
		}
		// "" after a failure; if the function returns SQL NULL, getString gives null.
		return result;
		}
		
		public MultipleCache load_Charge_Data(){ 
			MultipleCache chargeData = null;
		try{
			chargeData =  new MultipleCache();	
			 // seq_id 3 gives key "300000"; rows load in seq_id order.
			 String sSQL = "select 'DATA',CONCAT(seq_id,'00000'),charge, charge_over from billing.cost_data_mbiz order by seq_id" ; 
			 chargeData.loadDataFromDB("CHARGE_PRICE", sSQL,null,null,TYPE_QUERY_ID);
		}catch(InitializationException e){
			 e.printStackTrace();
		}
		return chargeData;
		}
		
		
		public String check_company(String id_){
		String result = "";
		Connection cn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
		DatabasePooling pool = new DatabasePooling();
		cn = pool.getConnection();
		// count(1) always yields one row, so the "0" branch is reached only if no row comes back;
		// "" means the query failed.
		stmt = cn.prepareStatement(" SELECT count(1) count_ FROM billing.company_information where company_id=? ");
		stmt.setString(1, id_);
		rs = stmt.executeQuery();
			if (rs.next()) {
			 result = rs.getString("count_");
			 } else {
			 result = "0";
			 }
		} catch (Exception e) {
		e.printStackTrace();
		} finally {
		close(rs, stmt, cn);
		}
		return result;
		}
		public String check_file(String filename){

		String result = "";
		Connection cn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
		DatabasePooling pool = new DatabasePooling();
		cn = pool.getConnection();
		// The result is how many rows already hold this file name, as text.
		String sql = "SELECT count(1) count_ FROM billing.filename_cdr where file_name=? ";
		stmt = cn.prepareStatement(sql);
		stmt.setString(1, filename);
		rs = stmt.executeQuery();
			Logger.getLogger("sql").info("Check_file_name: "+sql);
			if (rs.next()) {
			 result = rs.getString("count_");
			 } else {
			 result = "0";
			 }
		} catch (Exception e) {
		e.printStackTrace();
		} finally {
		close(rs, stmt, cn);
		}
		return result;

		}

		public String check_content(String content){

		String result = "";
		Connection cn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
		DatabasePooling pool = new DatabasePooling();
		cn = pool.getConnection();
		// Only rows created on the current day count, so the same content recorded on an earlier
		// day gives "0".
		String sql = "SELECT count(1) count_ FROM billing.filename_cdr where content=? and date_format(date_create,'%Y-%m-%d')=date_format(sysdate(),'%Y-%m-%d') ";
		stmt = cn.prepareStatement(sql);
		stmt.setString(1, content);
		rs = stmt.executeQuery();
			Logger.getLogger("sql").info("Check_content_file: "+sql);
			if (rs.next()) {
			 result = rs.getString("count_");
			 } else {
			 result = "0";
			 }
		} catch (Exception e) {
		e.printStackTrace();
		} finally {
		close(rs, stmt, cn);
		}
		return result;

		}
		public String Insert_file_data(String filename, String content) {
		Connection cn = null;
		PreparedStatement stmt = null;
		try {

		DatabasePooling pool = new DatabasePooling();
		cn = pool.getConnection();

		// The insert is committed explicitly. "1" is returned once committed; on failure it is
		// rolled back and "" is returned.
		cn.setAutoCommit(false);

		String sSQL = "insert into billing.filename_cdr( file_name, content, date_create) values(?,?,sysdate())";
		stmt = cn.prepareStatement(sSQL);
		stmt.setString(1, filename);
		stmt.setString(2, content);
		stmt.executeUpdate();
		cn.commit();
		} catch (Exception e) {
		e.printStackTrace();
		return "";
		} finally {
		close(null, stmt, cn);
		}
		return "1";
		}	
		public String Insert_cdr_data(String service, String scenario, String subscriber, String call_type, String calling, long data_limit, long data_before, long data_after, long data_use, long data_vn, String date_, int charge_id, double charge_data, long money, double discount_data, String company, int type_charge, String type_msisdn, String charging, String nameHost, String ipAddress) {
		Connection cn = null;
		PreparedStatement stmt = null;
		try {

		DatabasePooling pool = new DatabasePooling();
		cn = pool.getConnection();

		cn.setAutoCommit(false);

		// 21 placeholders; date_ must read day/month/four-digit year for str_to_date, and
		// date_create is set by the database clock.
		String sSQL = "insert into billing.cdr_data_detail(service,scenario,subscriber,call_type,a_sub, data_limit, data_before, data_after, data_use, data_vn, data_date, charge_id, cost_data, money_data, discount_data, company_id, type_charge, type_msisdn,charging_proxy, date_create, user_id, user_ip) values (?,?,?,?,?,?,?,?,?,?, str_to_date(?,'%d/%m/%Y'),?,?,?,?,?,?,?,?, sysdate(),?,?)";
		stmt = cn.prepareStatement(sSQL);
		stmt.setString(1, service);
		stmt.setString(2, scenario);
		stmt.setString(3, subscriber);
		stmt.setString(4, call_type);
		stmt.setString(5, calling);
		stmt.setLong(6, data_limit);
		stmt.setLong(7, data_before);
		stmt.setLong(8, data_after);
		stmt.setLong(9, data_use);
		stmt.setLong(10, data_vn);
		stmt.setString(11, date_);
		stmt.setInt(12, charge_id);
		stmt.setDouble(13, charge_data);
		stmt.setLong(14, money);
		stmt.setDouble(15, discount_data);
		stmt.setString(16, company);
		stmt.setInt(17, type_charge);
		stmt.setString(18, type_msisdn);
		stmt.setString(19, charging);
		stmt.setString(20, nameHost);
		stmt.setString(21, ipAddress);
		stmt.executeUpdate();
		// "1" is returned only after this commit; a failure returns "" and close() rolls the
		// insert back.
		cn.commit();
		} catch (Exception e) {
		e.printStackTrace();
		return "";
		} finally {
		close(null, stmt, cn);
		}
		return "1";
		}	

		public String get_CostData(Long data_){
		String result = "";
		Connection cn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
		DatabasePooling pool = new DatabasePooling();
		cn = pool.getConnection();
		String sql = " SELECT rat_id, data, b.charge charge FROM billing.cost_data a, billing.charging_price b  where a.rat_id=b.cm_detail_id and a.data_limit=? ";
		stmt = cn.prepareStatement(sql);
		// The Long is bound as text; a null argument becomes the string "null".
		stmt.setString(1, String.valueOf(data_));
		rs = stmt.executeQuery();
			Logger.getLogger("sql").info(sql);
			if (rs.next()) {
			 // Only the first matching row is used, e.g. rat_id 7, data 500, charge 1.5 gives
			 // "7,500,1.5".
			 result = rs.getString("rat_id")+","+rs.getString("data")+","+rs.getFloat("charge");
			 } else {
			 result = "0";
			 }
		} catch (Exception e) {
		e.printStackTrace();
		} finally {
		close(rs, stmt, cn);
		}
		return result;
		}
		public String get_charge_diameter_(){
		String result = "";
		Connection cn = null;
		ResultSet rs = null;
		Statement stmt = null;
		try {
		DatabasePooling pool = new DatabasePooling();
		cn = pool.getConnection();
		stmt = cn.createStatement();
		// Picks the oldest row still pending (type_charge 0, status null).
		rs = stmt.executeQuery(" select id, a_sub, data_limit, data_before, data_after, data_use, data_date, data_vn, 	charge_id, cost_data, service_code, money_data, discount_data, company_id, date_create, user_id, 	user_ip, type_charge,type_msisdn, status  from cdr_data_detail where type_charge=0 and status is null  order by date_create ");
			if (rs.next()) {
			 // type_charge is read as a float, so the last field always reads "0.0" here.
			 result = rs.getString("a_sub")+","+rs.getString("money_data")+","+rs.getString("data_use")+","+rs.getFloat("type_charge");
			 } else {
			 result = "0";
			 }
		} catch (Exception e) {
		e.printStackTrace();
		} finally {
		close(rs, stmt, cn);
		}
		return result;
		}
		
		
		
		
		
	

		/**
		 * Lists every row of a configurable query as "id#a_sub#money_data#service".
		 */
		public  ArrayList<String> get_charge_diameter(){
			ArrayList<String> arr= new ArrayList<String>();
		Connection cn = null;
		ResultSet rs = null;
		Statement stmt = null;
		String st ="";
		String sql_data="";
		try{ 
			
		DatabasePooling pool = new DatabasePooling();
		cn = pool.getConnection();
		stmt = cn.createStatement();
		// the query text is taken from the sql_data property
		Props props = Props.loadProperties("conf/config.properties");
		sql_data=props.getString("sql_data");
		rs = stmt.executeQuery(sql_data);
			while (rs.next()) {
			 st =""+rs.getString("id")+"#"+rs.getString("a_sub")+"#"+rs.getString("money_data")+"#"+rs.getString("service");
			 
			 arr.add(st);
			 }
		
		} catch (Exception e) {
		// Rows added before a failure stay in the returned list, so it may be partial; it is empty
		// if the failure came first.
		e.printStackTrace();
		} finally {
		close(rs, stmt, cn);
		}
		return arr;
		}
		
		
		
		
		public String update_charge_diameter_(int id, String msisdn, String return_){
		String result = "";
		Connection cn = null;
		PreparedStatement stmt = null;
		try {
		DatabasePooling pool = new DatabasePooling();
		cn = pool.getConnection();
		// status is null in the condition makes a repeat call for the same row change nothing; "1"
		// is returned whether or not any row matched.
		stmt = cn.prepareStatement(" update billing.cdr_data_detail set status=1, return_=? where id=? and a_sub=? and status is null  ");
		stmt.setString(1, return_);
		stmt.setInt(2, id);
		stmt.setString(3, msisdn);
		// Auto-commit is left as the pool hands the connection out; close() rolls back only when
		// it is off.
		stmt.executeUpdate();
			
			
		} catch (Exception e) {
		e.printStackTrace();
		return "";
		} finally {
		close(null, stmt, cn);
		}
		return "1";
		}	
		
public String update_value_diameter(String id, String msisdn, String return_, int status, String type_service){
		
		
		Connection cn = null;
		CallableStatement stmt = null;
		String result = "";
		try{
		DatabasePooling pool = new DatabasePooling();
		cn = pool.getConnection();
		// Index 1 is the function's text result; id, msisdn, return_ and status fill the four
		// arguments.
		String query = "{? = call billing.update_value_diameter(?,?,?,?)}";
		stmt = cn.prepareCall(query);
		stmt.registerOutParameter(1, java.sql.Types.VARCHAR);
		stmt.setString(2, id);
		stmt.setString(3, msisdn);
		stmt.setString(4, return_);
		stmt.setInt(5, status);
		stmt.execute();
		result = stmt.getString(1);
				
		} catch (Exception e) { 
		e.printStackTrace();
		} finally {
		close(null, stmt, cn);
		}
		// The function's result, or "" if the call failed.
		return result;
		}	

		
		
}
