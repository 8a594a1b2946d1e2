/*
 * Wraps a prebuilt SQLite file. The constructor opens it read-write once, and every later call
 * uses the single db connection. If the file is missing, Utility.copyDataBase fills it in. Reads
 * build SQL text from a DbTable value with tableNameFor and the select helpers. Each result row
 * becomes a model object by reflection, through the public Cursor constructor of the class that
 * classFor picks. Writes either insert-or-replace whole objects or update them by id, and the
 * batch forms run inside one transaction. The user profile JSON sits in the profile table, and
 * key/value settings sit in the synchronization table. Most failures are caught and turn into
 * null, -1, false or an empty result rather than an exception.
 */
package com.mimelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SCity;
import com.mimelor.model.SCountry;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SObjectArray;
import com.mimelor.model.SOrganiser;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SProvince;
import com.mimelor.model.SState;
import com.mimelor.model.SUser;
import com.mimelor.model.SVenue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;

class SDatabaseHandler extends SQLiteOpenHelper
{
	private static final String DB_NAME = "mimelor.sqlite";
	private static final int DATABASE_VERSION =1;
	private static final String TAG = "SDatabaseHandler";

	/**
	 * Directory holding the database, with a trailing slash so that DB_PATH + DB_NAME is the full
	 * file path used by createDataBase, openDataBase and exportDb.
	 */
	private final String DB_PATH;

	/**
	 * The one connection that every query and write here goes through. It is separate from the
	 * connection SQLiteOpenHelper keeps for getReadableDatabase.
	 */
	private SQLiteDatabase db;

	public SDatabaseHandler(Context context)
	{
		super(context, DB_NAME, null, DATABASE_VERSION);

		// Taken from the same location SQLiteOpenHelper uses for DB_NAME, so the copied file sits
		// where the helper and openDataBase both look.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";

		try
		{
			// Order matters: the file must exist, copied if needed, before openDataBase opens it,
			// because OPEN_READWRITE alone does not create a missing file. Any failure here ends
			// the process.
			createDataBase(context);
			openDataBase();
		}
		catch (Exception e)
		{
			Log.wtf(TAG, "Error creating DataBase");
			System.exit(0);
		}

	}

	 protected SObjectArray<SOutlet> getAllOutlets()
	 {
		 	SObjectArray<SOutlet> result = null;
			// The enum constant is pasted in as a quoted literal through string concatenation, so
			// the stored status text must match the constant's string form exactly.
			String whereClause = "WHERE status = '" + SOutlet.OutletStatus.ACTIVE + "'";
			result = (SObjectArray<SOutlet>) getAllObjects(DbTable.OUTLET, whereClause);
			return result;
	 }

	 protected SObjectArray<SMerchant> getAllMerchants()
	 {
		  	SObjectArray<SMerchant> result = null;
			String whereClause = "WHERE status = '" + SMerchant.MerchantStatus.ACTIVE + "'";
			result = (SObjectArray<SMerchant>) getAllObjects(DbTable.MERCHANT, whereClause);
			return result;
	 }

	 protected SObjectArray<SFeaturedCampaign> getAllFeaturedCampaigns()
	 {
		 SObjectArray<SFeaturedCampaign> result = null;
			String whereClause = "WHERE status = '" + SFeaturedCampaign.FeaturedStatus.ACTIVE + "'";
			result = (SObjectArray<SFeaturedCampaign>) getAllObjects(DbTable.FEATURED_CAMPAIGN, whereClause);
			return result;
	 }

	 protected SObjectArray<SCampaign> getAllCampaigns()
	 {
		 	SObjectArray<SCampaign> result = null;
			String whereClause = "WHERE status = '" + SCampaign.CampaignStatus.ACTIVE + "'";
			result = (SObjectArray<SCampaign>) getAllObjects(DbTable.CAMPAIGN, whereClause);
			return result;
	 }
	 protected SObjectArray<SEvent> getAllEvents()
	 {
		 	SObjectArray<SEvent> result = null;
			String whereClause = "WHERE status = '" + SEvent.EventStatus.LIVE + "'";
			result = (SObjectArray<SEvent>) getAllObjects(DbTable.EVENT, whereClause);
			return result;
	 }

	 protected SObjectArray<SLocation> getAllLocations()
	 {
		 	SObjectArray<SLocation> result = null;
			String whereClause = "WHERE status = '" + SLocation.LocationStatus.ACTIVE + "'";
			result = (SObjectArray<SLocation>) getAllObjects(DbTable.LOCATION, whereClause);
			return result;
	 }

	 protected SObjectArray<SCategory> getAllCategories()
	 {
		 	SObjectArray<SCategory> result = null;
			String whereClause = "WHERE status = '" + SCategory.CategoryStatus.ACTIVE + "'";
			result = (SObjectArray<SCategory>) getAllObjects(DbTable.CATEGORY, whereClause);
			return result;
	 }

	 protected SObjectArray<SCoupon> getAllCoupons()
	 {
		 	SObjectArray<SCoupon> result = null;
			// Coupons are read with no status filter, unlike the other getAll methods.
			result = (SObjectArray<SCoupon>) getAllObjects(DbTable.COUPON);
			return result;
	 }

	 protected SUser getUser()
	 {
		  Cursor cursor = null;
		  SUser object = null;
		  boolean notEmpty;
		  try
		  {
			    // The profile table is expected to hold one row whose entity is 'user' and whose
			    // value column holds JSON.
			    cursor = db.rawQuery("SELECT value from profile where entity='user'", null);

			    notEmpty = cursor.moveToFirst();
			    // If there is no row, the result is null, and a parse failure is swallowed and
			    // also gives null.
			    if(notEmpty)
			   {

	        		 String value = cursor.getString(0);
	        		 object = SUser.userFromJson(value);
				}

		 }
		 catch (Exception e)
		 {

		 }
		 finally
		 {
		 	if (cursor!= null)
			cursor.close();
		 }
		  return object;
	 }

	 protected  void updateUser(SUser user)
	 {
		 try
		 {
			 // This is an UPDATE only, so if no 'user' row exists nothing is written and no error
			 // is raised.
			 String sql = "UPDATE profile set value=? where entity='user'";

			 Object[] args = new Object[] { user.getJsonString() };

			 Log.d(TAG, "SQL = " + sql);
			db.execSQL(sql, args);
		 }catch (Exception e)
		 {
			 e.printStackTrace();
		 }
	 }

	 protected  void deleteUser()
	 {
		 try
		 {
			 // The row is kept and its value is set to a single space, so a later updateUser still
			 // finds a row to update.
			 String sql = "UPDATE profile set value=' ' where entity='user'";

			 Log.d(TAG, "SQL = " + sql);

			db.execSQL(sql);
		 }catch (Exception e)
		 {
			 e.printStackTrace();
		 }
	 }

	 protected long insertOrReplaceOutlet(SOutlet outlet)
	 {
		 return insertOrReplaceObject(outlet);
	 }

	 /**
	  * Maps each table to the status its rows take when they are no longer current, such as
	  * CAMPAIGN to ENDED or MERCHANT to SUSPENDED. One UPDATE then covers all ids. An unmapped
	  * table, such as CITY, is logged and leaves sql null.
	  */
	 protected void setExpired(DbTable table, Integer[] ids)
	 {
		 String sql = null;
		 switch (table)
		 {
			case FEATURED_CAMPAIGN:
				sql = getUpdateStatusSQLFor(table, SFeaturedCampaign.FeaturedStatus.EXPIRED.name(), Utility.getCommaSepratedString(ids));
				break;
			case CAMPAIGN:
				sql = getUpdateStatusSQLFor(table, SCampaign.CampaignStatus.ENDED.name(), Utility.getCommaSepratedString(ids));
				break;
			case EVENT:
				sql = getUpdateStatusSQLFor(table, SEvent.EventStatus.ENDED.name(), Utility.getCommaSepratedString(ids));
				break;
			case OUTLET:
				sql = getUpdateStatusSQLFor(table, SOutlet.OutletStatus.INACTIVE.name(), Utility.getCommaSepratedString(ids));
				break;
			default:
				Log.wtf(TAG, "update setExpired for this table = " + table.name());
				break;
			case LOCATION:
				sql = getUpdateStatusSQLFor(table, SLocation.LocationStatus.INACTIVE.name(), Utility.getCommaSepratedString(ids));
				break;
			case MERCHANT:
				sql = getUpdateStatusSQLFor(table, SMerchant.MerchantStatus.SUSPENDED.name(), Utility.getCommaSepratedString(ids));
				break;
			case CATEGORY:
				sql = getUpdateStatusSQLFor(table, SCategory.CategoryStatus.INACTIVE.name(), Utility.getCommaSepratedString(ids));
				break;
			case COUPON:
				sql = getUpdateStatusSQLFor(table, SCoupon.CouponStatus.EXPIRED.name(), Utility.getCommaSepratedString(ids));
				break;


		}
		 // sql stays null only for tables the switch does not map, so those tables cause no write.
		 if(sql!=null)
		 {
			 try {
				db.execSQL(sql);
			} catch (Exception e)
			 {
				 e.printStackTrace();
			}



		 }
	 }

	  protected SObject getObjectById(DbTable table, Integer id)
	  {
		 // Runs "SELECT * from <table> WHERE id = <id>" and returns null when no row matches or
		 // construction fails.
		 return getObject(classFor(table), selectByIdSqlFor(table, id));
	  }

	private SObject getObject(Class<? extends SObject> clazz, String sql)
	{

		SObject returnObject = null;

		Cursor cursor = null;
		try {

			Log.d(TAG, "SQL = " + sql);
			cursor = db.rawQuery(sql , null);
			// Only the first row is used, even if the query matches more than one.
			if (cursor.moveToFirst())
			{
				// getConstructor finds only public constructors, so each model class must declare
				// a public constructor that takes a Cursor positioned on the row.
				Constructor<?> constructor = clazz.getConstructor(android.database.Cursor.class);
				returnObject = (SObject) constructor.newInstance(cursor);
			}

		} catch (Exception e)
		{
			 e.printStackTrace();
		}
		finally
		{
			 if(cursor!=null)
			 cursor.close();
		}

		return returnObject;
	}

	private SObjectArray<?> getAllObjects(DbTable table)
	{
		return getObjects(classFor(table), selectAllSqlFor(table));
	}

	protected SObjectArray<?> getAllObjects(DbTable table, String whereClause)
	{
		if(whereClause ==null)
		return getObjects(classFor(table), selectAllSqlFor(table));

		return getObjects(classFor(table),  selectAllSqlFor(table) + " " +whereClause);
	}

	 protected SObjectArray<?> getObjects(Class<? extends SObject> clazz, String sql)
	 {

		// Each row object is stored twice: once in the SparseArray keyed by getId for lookup, and
		// once in the ArrayList in cursor order. A duplicate id replaces the earlier entry in the
		// SparseArray, but both copies remain in the list.
		SObjectArray<SObject> result = new SObjectArray<SObject>(new SparseArray<SObject>(), new ArrayList<SObject>());
		Constructor<?> constructor = null ;
		try
		{
			// The constructor is looked up once. If it is missing, constructor stays null, every
			// newInstance call throws inside the inner try, and the result comes back empty.
			constructor = clazz.getConstructor(android.database.Cursor.class);
		} catch (Exception e1)
		{
			 e1.printStackTrace();
		}
		Cursor cursor = null;

		try
		{
			// If the query itself fails, the outer catch returns whatever rows had been added,
			// which is none when rawQuery throws.
			cursor = db.rawQuery(sql, null);
			Log.d(TAG, "SQL = " + sql);

			// On an empty cursor isAfterLast is already true, so the loop body never runs.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				SObject object = null;

				try
				{
					object = (SObject) constructor.newInstance(cursor);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if(object!=null)
				{
					result.list.put(object.getId(), object);
					result.arrayList.add(object);
				}
			}
		}
		catch (Exception e)
		{

		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}

		}
		return result;
	 }

	  /**
	   * Same row-to-object conversion as getObjects, but it returns only the ordered list and
	   * looks up the constructor again for each row.
	   */
	  protected  ArrayList<? extends SObject> getObjectsArray(Class<? extends SObject> clazz, String sql)
	 {

		ArrayList<SObject> result =new ArrayList<SObject>();
	
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(sql, null);

			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			{
				SObject object = null;
				try
				{
					Constructor<?> constructor = clazz.getConstructor(android.database.Cursor.class);
					object = (SObject) constructor.newInstance(cursor);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				if(object!=null)
				{
					result.add(object);
				}
			}
		}
		catch (Exception e)
		{

		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}

		}
		return result;
	 }

	 protected long insertOrReplaceObject(SObject object)
	{

		long result = -1;
		try
		{
			ContentValues values = object.getContentValues();
			// An object whose ContentValues has one column or none is not written, and the method
			// returns -1.
			if (values.size() > 1)
			{
				// CONFLICT_REPLACE removes any row that clashes on a unique key and inserts the
				// new one. It returns the new row id, or -1 on failure.
				result = db.insertWithOnConflict(tableNameFor(object.getTable()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;

	}

	 protected void insertOrReplaceObject(ArrayList<? extends SObject> objects)
	{
		try
		{
			// insertOrReplaceObject(SObject) catches its own exceptions, so one bad object does
			// not abort the batch; the remaining rows are still committed.
			db.beginTransaction();

			for (SObject object : objects)
			{
				insertOrReplaceObject(object);
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{

		}
		finally
		{
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise every
			// write in the batch is rolled back.
			db.endTransaction();

		}

	}

	 protected void insertOrReplaceObject(SObject[] objects)
	{
		try
		{
			db.beginTransaction();
			for (SObject object : objects)
			{
				insertOrReplaceObject(object);
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{

		}
		finally
		{
			db.endTransaction();
		}

	}

	protected long updateObject(SObject object)
	{
		long result = -1;
		try
		{
			ContentValues values = object.getContentValues();
			String whereClause = "id=?";
			String[] whereArgs = new String[]
			{ String.valueOf(object.getId()) };

			// Returns the number of rows changed, so an id with no row gives 0 and nothing is
			// inserted.
			result = db.update(tableNameFor(object.getTable()), values, whereClause, whereArgs);

		}
		catch (Exception e)
		{

		}
		return result;
	}

	 protected void deleteAll(DbTable table)
	{
		try
		{
			String sql = "DELETE from " + tableNameFor(table);
			// A null where clause deletes every row. The sql string is built only for the log.
			db.delete(tableNameFor((table)), null, null);

			Log.d(TAG, "SQL = " + sql);
		}
		catch (Exception e)
		{

		}
	}

	protected  String getConfigration(String entity)
	{
		  String result = null;
		  Cursor cursor = null;
		  try
		  {
			    // Reads one setting by key, with the key bound as a parameter.
			    cursor = db.rawQuery("SELECT value from synchronization WHERE entity = ?", new String[] { entity });
			    // If no row matches, getString throws, the exception is caught, and null is
			    // returned.
			    cursor.moveToFirst();
			    result = cursor.getString(0);

		 }
		 catch (Exception e)
		 {

		 }
		 finally
		 {
		 	if (cursor!= null)
			cursor.close();
		 }
		 return result;
	 }

	protected boolean updateConfigration(String entity, String value)
	{
		boolean success = false;
		try
		{
			String sql = "INSERT or replace INTO synchronization (entity , value   )"
				       + "VALUES( ?,?)";
			// A null value is stored as an empty string, so getConfigration later returns ""
			// rather than null for that entity.
			Object[] args = new Object[] { entity , value!=null ?value:"" };
			Log.d(TAG, "SQL = " + sql);
			db.execSQL(sql, args);
			success = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Left empty because the schema comes from the copied file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{


	}

	/**
	 * DATABASE_VERSION stays at 1 and nothing is migrated here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{


	}

	private void openDataBase() throws SQLException
	{
		db = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own database.
	 * */
	private void createDataBase(Context context) throws Exception
	{

		// getReadableDatabase runs in both branches. When the file is missing, it creates it at
		// the helper path, and copyDataBase then overwrites it with the packaged database.
		boolean dbExist = Utility.checkDataBase(DB_PATH + DB_NAME);

		if (dbExist)
		{

			this.getReadableDatabase();

		}
		else
		{

			// By calling this method and empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.
			this.getReadableDatabase();
			// copying the db to the program db path
			Utility.copyDataBase(context, DB_NAME, DB_PATH);
		}

	}

	/**
	 * A table not listed leaves the name null, which concatenation turns into the text "null" in
	 * the SQL.
	 */
	protected String tableNameFor(DbTable table)
	{
		String tableName = null;
		switch (table)
		{
			case FEATURED_CAMPAIGN:
				tableName = "featured";
				break;
			case CAMPAIGN:
				tableName = "campaigns";
				break;

			case EVENT:
				tableName = "events";
				break;
			case OUTLET:
				tableName = "outlets";
				break;
			case LOCATION:
				tableName = "locations";
				break;
			case MERCHANT:
				tableName = "merchants";
				break;
			case CATEGORY:
				tableName = "categories";
				break;
			case COUPON:
				tableName = "coupons";
				break;
			case PROVINCE:
				tableName = "provinces";
				break;
			case CITY:
				tableName = "cities";
				break;
			case ORGANISER:
				tableName = "organisers";
				break;
			case VENUE:
				tableName = "venues";
				break;
			case STATE:
				tableName = "states";
				break;
			case COUNTRY:
				tableName = "countries";
				break;
		}
		return tableName;
	}

	 protected Class<? extends SObject> classFor(DbTable table)
	 {
		 // Returns null for any table not listed.
		 Class clazz = null;
		 switch (table)
		 {
			case FEATURED_CAMPAIGN:
				clazz = SFeaturedCampaign.class;
				break;
			case CAMPAIGN:
				clazz = SCampaign.class;
				break;
			case EVENT:
				clazz = SEvent.class;
				break;
			case OUTLET:
				clazz = SOutlet.class;
				break;
			case LOCATION:
				clazz = SLocation.class;
				break;
			case MERCHANT:
				clazz = SMerchant.class;
				break;
			case CATEGORY:
				clazz = SCategory.class;
				break;
			case COUPON:
				clazz = SCoupon.class;
				break;
			case PROVINCE:
				clazz = SProvince.class;
				break;
			case CITY:
				clazz = SCity.class;
				break;

			case STATE:
				clazz = SState.class;
				break;
			case COUNTRY:
				clazz = SCountry.class;
				break;
			case ORGANISER:
				clazz = SOrganiser.class;
				break;
			case VENUE:
				clazz = SVenue.class;
				break;
		 }

		 return clazz;
	 }

	protected String selectAllSqlFor(DbTable table)
	{
		return "SELECT * from " + tableNameFor(table);
	}


	protected String selectSqlFor(DbTable table, String whereClause)
	{
		if(whereClause ==null)
		{
			whereClause = selectAllSqlFor(table);
		}
		else
		{
			// The parameter variable is reused to hold the finished SELECT statement.
			whereClause =  "SELECT * from " + tableNameFor(table) + " " + whereClause;
		}
		return whereClause;
	}


	protected String selectByIdSqlFor(DbTable table, Integer id)
	{
		// The id is concatenated as text, so a null id gives "id = null", which matches no row.
		return "SELECT * from " + tableNameFor(table) + " WHERE id = " + id;
	}

	 static  String getCommaSepratedString(Integer[] ints)
	 {
		 String result = null;
		try
		{
			// A null array makes Arrays.asList throw; the exception is caught, null is returned,
			// and selectByIdsSqlFor then returns null.
			ArrayList<Integer> array = new ArrayList<Integer>(Arrays.asList(ints));
			result = getCommaSepratedString(array);
		}
		catch (Exception e)
		{
		}

		return result;
	 }

	 static  String getCommaSepratedString(ArrayList<Integer> ints)
	 {
		 String result = null;
		try
		{
			// ArrayList.toString gives "[3, 7, 9]", and stripping the brackets leaves "3, 7, 9"
			// for an IN list.
			result = ints.toString().replace("[", "").replace("]", "");
		}
		catch (Exception e)
		{
		}

		return result;
	 }

	 protected String selectByIdsSqlFor(DbTable table, Integer[] ids)
	{
		String idsStr = getCommaSepratedString(ids);
		if(idsStr == null)
		{
			return null;
		}
		return "SELECT * from " + tableNameFor(table) + " WHERE id in (" + idsStr + ")";
	}

	 protected String selectByIdsSqlFor(DbTable table, ArrayList<Integer> ids)
	{
		String idsStr = getCommaSepratedString(ids);
		if(idsStr == null)
		{
			return null;
		}
		return "SELECT * from " + tableNameFor(table) + " WHERE id in (" + idsStr + ")";
	}

	 protected String getUpdateStatusSQLFor(DbTable table, String status, String ids)
	{
		String sql = "UPDATE ";
		sql += tableNameFor(table);
		// The status value is quoted while the ids go in unquoted, as a comma-separated list of
		// integers.
		sql+= " set status ='" + status + "' where id in (" + ids + ")";
		return sql;
	}

	 public boolean exportDb(Context c, String sdCardPath)
	 {
		String exportPath = DB_PATH + DB_NAME;
		// Copies the live database file while the db connection is still open.
		return Utility.copyFile(exportPath, sdCardPath);

	 }

}
