/*
 * Reads pending charge entries from FixRarams, debits each one over a single TCP connection to a
 * local charging server, and writes a result code back for each entry. main opens the connection,
 * loops over the entries and closes the connection at the end. connect must run before debit,
 * shutdown or getLastDebitTime, because all three use the shared socket streams. Each request
 * writes a byte frame with a four-byte header, retrying once after a reconnect if the write fails.
 * It then polls the input stream until a CRLF-terminated reply arrives or a millisecond budget
 * runs out.
 */
package net.fentara;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

import net.jalnevex.FixRarams;

public class DiameterClient {  
    private Socket client            = null;

    private OutputStream outputStream = null;
	private InputStream inputStream   = null;

	/**
	 * Never changed here; it only appears in the connect and disconnect log lines.
	 */
	public int currentId = -1;
	
	/**
	 * Static and shared across calls to main, but replaced with a new instance on every run.
	 */
	static FixRarams pdb_ ;
	
	public static void main(){
		try{
			System.out.println("-----------------------Start Diameter----------------------- ");
			DiameterClient cl = new DiameterClient();
			cl.connect();
			
			pdb_ = new FixRarams();
			 // Each entry must look like id#msisdn#charge#type_service. A missing field or a
			 // non-numeric charge throws into the bottom catch, which skips the remaining entries
			 // and disconnect.
			 ArrayList<String> priList =pdb_.get_charge_diameter();
			 System.out.println("-----------------------priList: " +priList);
			 for (String name : priList) {
				 System.out.println("name:"+name);
				 String id_ = name.split("#")[0];
				 String msisdn = name.split("#")[1];
				 int charge = Integer.parseInt(name.split("#")[2]);
				 String type_service = name.split("#")[3];
				 
				 System.out.println("KQ==> id: "+id_+" |msisdn: "+msisdn+" |charge: "+charge+" |type_service: "+type_service);
				 
				//---------------------------------------------------------
				 int return_ = cl.debit("9148", msisdn, charge, "1", "5", "cpi", "spi","package","servicecode","vas_test");
				 System.out.println("-----------------------return_: " +return_);
				 
				//-----------------------------------------------------------------------------------
				 String cps_code = "";
				 int status=0;
					// Maps the debit code to status and cps_code. 0 or 10 sets status 1 and leaves
					// cps_code empty. 2 (a read failure) becomes CPS-1001, and 1004 or 1007 keep
					// their value, e.g. CPS-1004. Other codes below 10000 become CPS-<code>, so a
					// timeout of 3 gives CPS-3 and -1001 gives CPS--1001.
					if (return_==10 || return_==0)  {
						status =1;
						
					} else if(return_==2) {
						cps_code ="CPS-1001";
					} else if(return_==1004||return_==1007){
						cps_code ="CPS-"+return_;
					}else if(return_>=10000){
						// Codes of 10000 or more keep only the quotient by 10000, left-padded to
						// four digits: 20000 gives 2, so CPE-0002; 123456 gives 12, so CPE-0012.
						int cpe = return_ / 10000;
						String s_cpe = ""+cpe;
						while (s_cpe.length() <4) {
							s_cpe = "0" + s_cpe;
						}
						
						cps_code = "CPE-"+s_cpe;
					}else{
						cps_code = "CPS-"+return_;
					}
					
					// Every entry is written back, with status 0 for any code other than 0 or 10.
					String rt_ = pdb_.update_value_diameter(id_, msisdn, cps_code, status, type_service );
					System.out.println("--------End Diameter---------------> rt_ update: "+rt_);
			 }
			
			//-----------------------------------------------------------
			cl.disconnect();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	public void connect()throws Exception{
		createConnection();
	}
	private void createConnection()throws Exception{
		
			System.out.println("-----------------------Connecting----------------------- ");
			// Host and port are fixed, so every client instance talks to the same local server.
			int PORT = 11001;
			String IPADDR = "127.0.0.1";
			client = new Socket(IPADDR, PORT);  
			outputStream = client.getOutputStream();  
			inputStream = client.getInputStream(); 
		
		System.out.println(new java.util.Date()+" MyClient(debit): createConnection: "+currentId);
		
	}
	public void disconnect()throws Exception{
		// Each stream and the socket are closed in separate try blocks, so one failing close does
		// not stop the others.
		try{
			outputStream.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			inputStream.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		try{
			client.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		System.out.println(new java.util.Date()+" MyClient(debit): disconnectConnection: "+currentId);

	}
	public int debit(String shortcode, String msisdn, int amount, String cate, String contentid, String cpid, String spid, String package_,String servicecode, String account){
		try{
			// Only msisdn and account are checked. A null msisdn or one longer than 20 characters
			// gives -3, and a null account or one longer than 50 gives -8. Other null arguments
			// end in the outer catch with -1.
			if(msisdn==null||msisdn.length()>20)
			return -3;
			if(account==null||account.length()>50)
			return -8;
		
			//--------------------------------------------------------------
		int index =0;
		
			//shortcode = 20byte
			//msisdn = 20byte
			//amount = 6byte
			//cate = 6byte
			//contentid = 10byte
			//cpid = 6byte
			//spid = 6byte
			//package = 30byte
			//servicecode = 30byte
			//account = 30byte
			//tong cong = 164b
			
			int data_length = 164;
			byte[] data = new byte[data_length];
			// Prefilling with spaces right-aligns each field and pads it on the left.
			for (int i=0; i<data.length; i++)
				data[i]=' ';
		
			byte[] item_data = shortcode.getBytes();
			index=0;
			// Each field is copied so that its last byte lands at the end of its slot: shortcode
			// 9148 fills bytes 16 to 19 of slot 0-19.
			for (int i=20-item_data.length; i<20; i++){
				data[i]=item_data[index];
				index++;
			}
			
			index=0;
			item_data = msisdn.getBytes();
			for (int i=40-item_data.length; i<40; i++){
				data[i]=item_data[index];
				index++;
			}
			
			index=0;
			// amount is sent as decimal text, e.g. 500 fills bytes 43 to 45 of slot 40-45.
			String s_amount=amount+"";
			item_data = s_amount.getBytes();
			for (int i=46-item_data.length; i<46; i++){
				data[i]=item_data[index];
				index++;
			}
			
			index=0;
			item_data = cate.getBytes();
			for (int i=52-item_data.length; i<52; i++){
				data[i]=item_data[index];
				index++;
			}
			
			index=0;
			item_data = contentid.getBytes();
			for (int i=62-item_data.length; i<62; i++){
				data[i]=item_data[index];
				index++;
			}
			
			index=0;
			item_data = cpid.getBytes();
			for (int i=68-item_data.length; i<68; i++){
				data[i]=item_data[index];
				index++;
			}

			index = 0;
			item_data = spid.getBytes();
			for (int i = 74 - item_data.length; i < 74; i++)
			{
				data[i] = item_data[index];
				index++;
			}

			index=0;
			item_data = package_.getBytes();
			for (int i=104-item_data.length; i<104; i++){
				data[i]=item_data[index];
				index++;
			}
			
			index=0;
			item_data = servicecode.getBytes();
			for (int i=134-item_data.length; i<134; i++){
				data[i]=item_data[index];
				index++;
			}
			
			index=0;
			item_data = account.getBytes();
			for (int i=164-item_data.length; i<164; i++){
				data[i]=item_data[index];
				index++;
			}
			
			byte[] data_inc_header = new byte[data_length + 4];
			
			// Only the second header byte differs between requests: it is 3 here, 2 in shutdown
			// and 1 in getLastDebitTime.
			data_inc_header[0]=0x00; //1byte
			data_inc_header[1]=0x03;//1byte
			// Bytes 2 and 3 hold the body length in base 100, not as a binary count: 164 becomes 1
			// and 64.
			data_inc_header[2]=(byte)((data_inc_header.length-4)/100);
			data_inc_header[3]=(byte)((data_inc_header.length-4)%100);
			
			for (int i=0; i<data.length; i++)
					data_inc_header[i+4] = data[i];
			
			try{
				outputStream.write(data_inc_header);
			}catch(Exception e){
				// After a failed write, the connection is closed and reopened and the frame is
				// written once more. If that write also fails, the outer catch returns -1.
				e.printStackTrace();
				System.out.println(new java.util.Date()+" MyClient(debit): Error 116 "+e+", Retry1...");
				
				disconnect();
				connect();
				
				outputStream.write(data_inc_header);
			}
			
            String srvRtn = "";
			// Budget in milliseconds, spent only in 5 ms sleeps while no bytes are available, so
			// time spent reading does not count against it.
			int timeout = 60000;
			
			try{
				byte[] dt = new byte[255];
		        while(true){
		            int len = inputStream.available();
		            if(len>0){
                		len = inputStream.read(dt);
                		srvRtn += new String(dt,0,len);
                		System.out.print(new java.util.Date()+" MyClient(debit) - Receiver: "+new String(dt,0,len));
			
	                    // Reads accumulate until a CRLF appears. The digits before the first colon
	                    // are then the result, e.g. 0:OK gives 0, and a reply without a colon
	                    // gives -1001.
	                    if(srvRtn.indexOf("\r\n")!=-1){
                			int idx = srvRtn.indexOf(":");
		                    if(idx!=-1){
                		        return Integer.parseInt(srvRtn.substring(0,idx));
		                    }else
                		        return -1001;
		                }
	                    }
		            else{
                    Thread.sleep(5);
                    timeout-=5;
                    // timeout starts at a multiple of 1000 and falls in steps of 5, so a dot
                    // prints each time it reaches an exact thousand, roughly once per second.
                    if(timeout % 1000 < 5)
                        System.out.print('.');
					
                    // The equality test is reached because 60000 is divisible by 5; a timeout
                    // returns 3.
                    if(timeout==0){
                        return 3;
					}}
                }
                
			}catch(Exception e){
				// Read, sleep and parse failures, including a non-numeric reply prefix, return 2.
				e.printStackTrace();
				return 2;
			}
			
		}catch(Exception e){
			e.printStackTrace();
            return -1;
		}
	}
	public int shutdown(String adminPwd){
		try{
			byte[] bt = new byte[4+adminPwd.length()];
			for (int i=0; i<bt.length; i++)
				bt[i]=' ';
			bt[0] = 0;
			bt[1] = 2;
			bt[2] = 0;
			// Unlike debit, the length goes into byte 3 as is, with byte 2 at 0.
			bt[3] = (byte)adminPwd.length();
			
			// ISO-8859-1 gives one byte per char, so pwd exactly fills the space sized from
			// adminPwd.length().
			byte[] pwd = adminPwd.getBytes("ISO8859_1");
			for (int i=0; i<pwd.length; i++){
				bt[4+i] = pwd[i];
			}
			
			try{
				outputStream.write(bt);
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("Retry1...");
				
				disconnect();
				connect();
				
				outputStream.write(bt);
			}
			
            String srvRtn = "";
			// Polls and parses the reply the same way as debit, but with a 5000 ms budget.
			int timeout = 5000;
			
			try{

				byte[] dt = new byte[255];
		        while(true){
		            int len = inputStream.available();
		            if(len>0){
                		len = inputStream.read(dt);
                srvRtn += new String(dt,0,len);
                System.out.print("Receiver: "+new String(dt,0,len));
			
                    if(srvRtn.indexOf("\r\n")!=-1){
                        int idx = srvRtn.indexOf(":");
                        if(idx!=-1){
                            return Integer.parseInt(srvRtn.substring(0,idx));
                        }else
                            return -1001;
                    }
                }
                else{
                    Thread.sleep(5);
                    timeout-=5;
                    if(timeout % 1000 < 5)
                        System.out.print('.');
					
                    if(timeout == 0)
                        return 3;
                }
                }
                
			}catch(Exception e){
				e.printStackTrace();
				return 2;
			}
			
		}catch(Exception e){
			e.printStackTrace();
            return -1;
		}
		
	}

	public long getLastDebitTime(){
		try{
			// A five-byte frame: a header of 0, 1 and a base-100 length of 0, 1, then a single 0
			// body byte.
			byte[] bt = new byte[5];
			for (int i=0; i<bt.length; i++)
				bt[i]=' ';
			bt[0] = 0;
			bt[1] = 1;
			bt[2] = 0;
			bt[3] = 1;
			bt[4] = 0;
			
			try{
				outputStream.write(bt);
			}catch(Exception e){
				e.printStackTrace();
				
				System.out.println("Retry1...");
				
				disconnect();
				connect();
				
				outputStream.write(bt);
			}
			
            String srvRtn = "";
			int timeout = 5000;
			
			try{

				byte[] dt = new byte[255];
		        while(true){
		            int len = inputStream.available();
		            if(len>0){
                		len = inputStream.read(dt);
                srvRtn += new String(dt,0,len);
                System.out.print("Receiver: "+new String(dt,0,len));
			
                    // Only the first line is used. If it contains 0: anywhere, everything from its
                    // third character on is parsed as a long, e.g. 0:12345 gives 12345; otherwise
                    // the result is -1001.
                    int idx = srvRtn.indexOf("\r\n");
                    if(idx!=-1){
						srvRtn = srvRtn.substring(0,idx);
                        idx = srvRtn.indexOf("0:");
                        if(idx!=-1){
                            return Long.parseLong(srvRtn.substring(2));
                        }else
                            return -1001L;
                    }
                }
                else{
                    Thread.sleep(5);
                    timeout-=5;
                    if(timeout % 1000 < 5)
                        System.out.print('.');
					
                    // A timeout returns -3 here, not the 3 that debit and shutdown return; read
                    // failures give -2 and other failures -1.
                    if(timeout==0)
                        return -3;
                }
                }
                
			}catch(Exception e){
				e.printStackTrace();
				return -2L;
			}
			
		}catch(Exception e){
			e.printStackTrace();
            return -1L;
		}
	}
	
}
