/*
 * SQL statements for the local attendance store: CREATE TABLE statements for seven tables, ALTER
 * statements that add columns to older kmeclass and konnectmedivision tables, and parameterized
 * SELECTs over kmepeoplemaster. Each constant is a bare string, so callers decide when each
 * statement runs and bind the ? parameters in order.
 */
package com.drarobex.notes.attendance.quartz.service;

public class QuartzQueries {
	
	/**
	 * Already includes latitude, longitude, sync_f and geoprovider. The ALTER array below adds
	 * those same columns to a table created without them. Running it against a table made from
	 * this statement would hit duplicate-column errors.
	 */
	public static String CREATE_KONNECT_MEDIVISION_TABLE = " CREATE TABLE konnectmedivision ( pid INTEGER PRIMARY KEY" +
            " , name TEXT ,latitude TEXT,longitude TEXT,sync_f INTEGER ,geoprovider TEXT,crte_ts TEXT , updt_ts TEXT)"; 
    

	
	/**
	 * Array of separate single-column ALTERs, one statement per element, covering the four columns
	 * added after the table's first form.
	 */
	public static String[] ALTER_KONNECT_MEDIVISION_ADD_GEO_COLUMNS = {"ALTER TABLE konnectmedivision ADD latitude TEXT", "ALTER TABLE konnectmedivision ADD longitude TEXT",
			"ALTER TABLE konnectmedivision ADD geoprovider TEXT", "ALTER TABLE konnectmedivision ADD sync_f INTEGER "};
	
	/**
	 * Already includes gtype, so ALTER_KMECLASS_ADD_GTYPE applies only to tables created before
	 * that column existed.
	 */
	public static String CREATE_KMECLASS_TABLE = " CREATE TABLE kmeclass ( pid INTEGER PRIMARY KEY" +
            " , classid TEXT , classname TEXT , corder INTEGER , crte_ts TEXT , updt_ts TEXT ,isdelete INTEGER, gtype INTEGER)"; 
	
	public static String ALTER_KMECLASS_ADD_GTYPE = "ALTER TABLE kmeclass ADD COLUMN gtype INTEGER";
	
	/**
	 * The splattendance column is not in CREATE_KONNECT_MEDIVISION_TABLE, so this ALTER is the
	 * only way the column gets added.
	 */
	public static String ALTER_KONNECT_MEDIVISION_ADD_SPLATTENDANCE = "ALTER TABLE konnectmedivision ADD COLUMN splattendance TEXT";
	
	
	
	/**
	 * The imagelocalpath column is declared with no type. isDeleted and catg are the columns the
	 * category SELECTs filter on.
	 */
	public static String CREATE_KMEPEOPLEMASTER_TABLE = " CREATE TABLE kmepeoplemaster ( pid INTEGER PRIMARY KEY" +
            " , peopleid TEXT , fname TEXT ,lname TEXT ,parentname TEXT , phone1 TEXT , phone2 TEXT , classid TEXT" +
            " , classname TEXT , tagid TEXT , type TEXT, imageurl TEXT, imagelocalpath , sync_f INTEGER , sync_ts TEXT , sneed TEXT" +
            "  , crte_ts TEXT , updt_ts TEXT ,isDeleted INTEGER,catg TEXT)";
		
	
	/**
	 * Columns match the fields of AttendanceDetailsVO. serverid is the column
	 * saveAttendanceDetails deletes by before inserting, and capturetime feeds the
	 * unsynced-minimum query.
	 */
	public static String CREATE_KMEATTENDANCE_TABLE = " CREATE TABLE kmeattendance( pid INTEGER PRIMARY KEY" +
            " , peopleid TEXT ,tagid TEXT , status TEXT , sync_f INTEGER , sync_ts TEXT , cdate TEXT, soption INTEGER ,classid TEXT ,crte_ts TEXT" +
            " , updt_ts TEXT, serverid TEXT,capturetime TEXT )";
	
	
	/**
	 * Generic key/value store with no uniqueness constraint on key, so the same key can appear in
	 * more than one row.
	 */
	public static String CREATE_KEZSETTINGS_TABLE = " CREATE TABLE kezsettings   ( id INTEGER PRIMARY KEY"+
			",key TEXT, value TEXT )  " ;

    public static String CREATE_KEZOPERATIONSETTING_TABLE = "CREATE TABLE kezoperationsetting (id INTEGER PRIMARY KEY ,operation TEXT,starttime TEXT,endtime TEXT,frequency TEXT,is_del INTEGER)" ;

	public static String CREATE_CATEGORY_TABLE = " CREATE TABLE category   ( id INTEGER PRIMARY KEY,catgCode TEXT," +
			"name TEXT,crte_ts TEXT ,isDeleted INTEGER)  ";
	
	/**
	 * Binds one parameter, the category. The other three people SELECTs return the same six
	 * columns in the same order, so one row reader can handle all four. Rows are sorted by first
	 * name ascending.
	 */
	public static String SELECT_PEOPLE_BY_CATEGORY = "SELECT  kmepeoplemaster.fname  , kmepeoplemaster.lname ," +
            "tagid,kmepeoplemaster.peopleid, kmepeoplemaster.crte_ts ,  kmepeoplemaster.updt_ts  FROM " +
            "kmepeoplemaster WHERE isDeleted = 0 AND kmepeoplemaster.catg = ? ORDER BY kmepeoplemaster.fname  ASC" ; 
	 

	/**
	 * Same as SELECT_PEOPLE_BY_CATEGORY, but keeps only people whose tagid IS NULL. A non-null
	 * tagid of any value, including an empty string, excludes the row.
	 */
	public static String SELECT_PEOPLE_BY_CATEGORY_WITHOUT_TAG = "SELECT  kmepeoplemaster.fname  , kmepeoplemaster.lname ,tagid,kmepeoplemaster.peopleid, kmepeoplemaster.crte_ts ,  kmepeoplemaster.updt_ts  FROM kmepeoplemaster WHERE isDeleted = 0 AND kmepeoplemaster.catg = ? AND kmepeoplemaster.tagid IS NULL ORDER BY kmepeoplemaster.fname  ASC" ; 
	 
	/**
	 * Binds two parameters in order: category, then classid. The INNER JOIN drops people whose
	 * classid has no kmeclass row. If several kmeclass rows share a classid, the person appears
	 * once per matching row.
	 */
	public static String SELECT_PEOPLE_BY_CATEGORY_AND_CLASS = "SELECT  kmepeoplemaster.fname  , kmepeoplemaster.lname ,tagid,kmepeoplemaster.peopleid, kmepeoplemaster.crte_ts ,  kmepeoplemaster.updt_ts  FROM kmepeoplemaster INNER JOIN kmeclass ON kmepeoplemaster.classid = kmeclass.classid WHERE isDeleted = 0 AND kmepeoplemaster.catg = ? AND kmepeoplemaster.classid = ? ORDER BY kmepeoplemaster.fname  ASC" ; 
	 

	/**
	 * Combines the class filter and join of the previous query with the tagid IS NULL filter. Its
	 * parameters bind in the same order: category, then classid.
	 */
	public static String SELECT_PEOPLE_BY_CATEGORY_CLASS_WITHOUT_TAG = "SELECT  kmepeoplemaster.fname  , kmepeoplemaster.lname ,tagid,kmepeoplemaster.peopleid, kmepeoplemaster.crte_ts ,  kmepeoplemaster.updt_ts  FROM kmepeoplemaster INNER JOIN kmeclass ON kmepeoplemaster.classid = kmeclass.classid WHERE isDeleted = 0 AND kmepeoplemaster.catg = ? AND kmepeoplemaster.classid = ? AND kmepeoplemaster.tagid IS NULL ORDER BY kmepeoplemaster.fname  ASC" ; 
	 

	/**
	 * Returns a single row with two columns: the smallest capturetime among attendance rows with
	 * sync_f = 0, and the smallest crte_ts among people rows with sync_f = 0. A column is NULL
	 * when that table has no unsynced rows. min on TEXT compares strings.
	 */
	public static String SELECT_MIN_UNSYNCED_TIMESTAMPS = "select (select min(capturetime) from kmeattendance where sync_f = 0) as attendance,(select min(crte_ts) from kmepeoplemaster where sync_f = 0) as peoplemaster"; 
	
}
