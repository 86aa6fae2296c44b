-- Rating and billing databases of the charging back end. Load with:
--   mariadb -h127.0.0.1 -uroot < db/schema.sql
-- It can be loaded again over an old copy; the rows stay.

CREATE DATABASE IF NOT EXISTS rating;
CREATE DATABASE IF NOT EXISTS billing;

-- rating: read in Oracle mode by FixRarams' cache loaders
CREATE TABLE IF NOT EXISTS rating.call_prefix (call_prefix_id BIGINT PRIMARY KEY, prefix VARCHAR(30));
CREATE TABLE IF NOT EXISTS rating.service_mapping_detail (a_call_prefix_id BIGINT, b_call_prefix_id BIGINT, service_mapping_offer_id BIGINT);
CREATE TABLE IF NOT EXISTS rating.service_mapping_offer (service_mapping_offer_id BIGINT PRIMARY KEY, call_type_id BIGINT, service_code_id BIGINT, tariff_plan_id BIGINT, from_date DATETIME);
CREATE TABLE IF NOT EXISTS rating.call_prefix_region (tariff_plan_id BIGINT, call_prefix_id BIGINT, region_id BIGINT);
CREATE TABLE IF NOT EXISTS rating.ext_property (ext_property_id BIGINT PRIMARY KEY, property_code VARCHAR(30));
CREATE TABLE IF NOT EXISTS rating.class_profile (tariff_plan_id BIGINT, org_region_id BIGINT, ter_region_id BIGINT, ext_property_id BIGINT, class_group_id BIGINT);
CREATE TABLE IF NOT EXISTS rating.class_group_charging_diagram (class_group_id BIGINT, charging_diagram_id BIGINT);
CREATE TABLE IF NOT EXISTS rating.currency (currency_id BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS rating.charging_diagram_detail (charging_diagram_id BIGINT, calendar_id BIGINT, charging_method_id BIGINT, currency_id BIGINT);
CREATE TABLE IF NOT EXISTS rating.charging_method_detail (charging_method_id BIGINT, cm_detail_id BIGINT, block_unit BIGINT, free_volume BIGINT);
CREATE TABLE IF NOT EXISTS rating.time_frame (time_frame_id BIGINT PRIMARY KEY, from_time VARCHAR(8), to_time VARCHAR(8));
CREATE TABLE IF NOT EXISTS rating.calendar_detail (calendar_id BIGINT, time_frame_id BIGINT, day VARCHAR(10), from_date DATE, to_date DATE);
CREATE TABLE IF NOT EXISTS rating.charging_price (cm_detail_id BIGINT, time_frame_id BIGINT, step INT, num_blocks BIGINT, repeat_times BIGINT, charge DECIMAL(12,2));
CREATE TABLE IF NOT EXISTS rating.providers (prefix VARCHAR(30), matinh VARCHAR(10));

-- billing: records of CDRs, files and charges
CREATE TABLE IF NOT EXISTS billing.cost_sub_mvnp (id VARCHAR(20), from_amount BIGINT, to_amount BIGINT, price DECIMAL(12,2));
CREATE TABLE IF NOT EXISTS billing.cost_data_mbiz (seq_id BIGINT, charge DECIMAL(12,2), charge_over DECIMAL(12,2));
CREATE TABLE IF NOT EXISTS billing.company_information (company_id VARCHAR(20) PRIMARY KEY);
CREATE TABLE IF NOT EXISTS billing.filename_cdr (file_name VARCHAR(200), content VARCHAR(200), date_create DATETIME);
CREATE TABLE IF NOT EXISTS billing.cost_data (rat_id BIGINT, data BIGINT, data_limit BIGINT);
CREATE TABLE IF NOT EXISTS billing.charging_price (cm_detail_id BIGINT, charge DECIMAL(12,2));
CREATE TABLE IF NOT EXISTS billing.cdr_data_detail (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	service VARCHAR(50), scenario VARCHAR(50), subscriber VARCHAR(50), call_type VARCHAR(20), a_sub VARCHAR(20),
	data_limit BIGINT, data_before BIGINT, data_after BIGINT, data_use BIGINT, data_vn BIGINT, data_date DATE,
	charge_id INT, cost_data DOUBLE, money_data BIGINT, discount_data DOUBLE, company_id VARCHAR(20),
	type_charge INT, type_msisdn VARCHAR(20), charging_proxy VARCHAR(50), date_create DATETIME,
	user_id VARCHAR(50), user_ip VARCHAR(50), service_code VARCHAR(50), status INT, return_ VARCHAR(20)
);

DELIMITER //

-- Stores the charge's result on the row of that id and a_sub; returns the rows changed.
CREATE OR REPLACE FUNCTION billing.update_value_diameter(p_id VARCHAR(20), p_msisdn VARCHAR(20), p_return VARCHAR(20), p_status INT)
RETURNS VARCHAR(20) MODIFIES SQL DATA
BEGIN
	UPDATE billing.cdr_data_detail SET status = p_status, return_ = p_return WHERE id = p_id AND a_sub = p_msisdn;
	RETURN ROW_COUNT();
END//

-- The price of the call type's row whose amounts hold the duration.
CREATE OR REPLACE FUNCTION billing.get_price_voice(p_calltype VARCHAR(20), p_duration BIGINT)
RETURNS VARCHAR(20) READS SQL DATA
BEGIN
	RETURN (SELECT price FROM billing.cost_sub_mvnp WHERE id = p_calltype AND p_duration BETWEEN from_amount AND to_amount LIMIT 1);
END//

DELIMITER ;
