/*
 * Stores and reads a sensor app's local SQLite data through the DataBaseHelper created in the
 * constructor: timestamped device readings, event records, diaper sessions, and single-row
 * settings tables. Every method opens the database itself, runs one parameterized statement or
 * query, and closes the cursor and then the database in a finally block, so no connection is held
 * between calls. Failures are logged and swallowed. Write methods report them as false; reads
 * return whatever they had gathered, often an empty map, empty list, zero or -1. Diaper sessions
 * follow an order: InitDiaperData opens a record, DiaperDataAddPeeCount and GetPeeCount work on
 * open records, and ChangeDiaper closes them.
 */
package com.zenvelix.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataBaseManager {
	
	/**
	 * Log tag shared by most error messages; several success messages use literal tags instead.
	 */
	private static final String TAG =  DataBaseManager.class.getSimpleName();
	
	/**
	 * Created once per manager and reused by every call to get a fresh writable database.
	 */
	private DataBaseHelper mDBHelper = null;
	public DataBaseManager(Context context)
	{
		mDBHelper = new DataBaseHelper(context);
	}
	
	////////////////////////////////数据请求/////////////////////////////////////////
	/*
	 * 添加尿湿数据
	 */
	public boolean AddDeviceData(String DDateTime, String DeviceAddress, String Temperature, String Humidity, String Battery, String Status)
	{
	    // Kept outside the try so the finally block can close it even when the insert throws.
	    SQLiteDatabase mDB = null;
	    Log.d("DataBaseManager", "数据库数据更新");
	    try
		{
	    	mDB = mDBHelper.getWritableDatabase();
	    	// Values bind positionally to the six placeholders. The leading null in the statement
	    	// leaves the first column for SQLite to fill, so the order here must match the table's
	    	// column order defined in DataBaseHelper.
	    	Object[] params = {DDateTime, DeviceAddress, Temperature, Humidity, Battery, Status};
	    	String sSQL = "INSERT INTO device_data VALUES(null,?,?,?,?,?,?)";
	    	mDB.execSQL(sSQL, params);
	    	Log.d("DataBaseManager", "数据库数据插入成功");
		}
	    catch (Exception e)
		{
	      Log.e(TAG, "数据插入失败："+e.toString());
	      return false;
		}
	    finally
	    {
	    	if (mDB != null)
	    	{
	    		mDB.close();
	    	}
	    }
	    // Reached only when the insert did not throw; the catch has already returned false
	    // otherwise.
	    return true;
	}
	
	/*
	 * 读取传感器地址
	 */
	public Map<String, Object> GetDeviceDAddress()
	{
		// Stays empty when device_data has no rows or the query fails.
		Map<String, Object> config = new HashMap<String, Object>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
	    String sql = "SELECT * FROM device_data ";
	    try
		{
	       mDB = mDBHelper.getWritableDatabase();
	       c = mDB.rawQuery(sql, null);
	       // Each row overwrites the same key, so the map ends up holding the address from the
	       // last row the cursor returns.
	       while (c.moveToNext())
	       {
	    	  config.put("DAddress", c.getString(c.getColumnIndex("DAddress")));
	       }
	    }
	    catch (Exception e)
	    {
	       Log.e(TAG, "GetDeviceConfig 查询数据失败："+e.toString());
	    }
	    finally
	    {
	       if (c != null)
	       {
	    	   c.close();
	       }
	       if (mDB != null)
	       {
	    	   mDB.close();
	       }
	    }
	    return config;
	}
	
	/*
	 * 获取数据（绘制趋势用）
	 */
	public ArrayList<Map<String, String>> GetDeviceDataList(String SDateTime, String EDateTime, String DeviceAddress)
	{
		ArrayList<Map<String, String>> mDeviceDataList  = new ArrayList<Map<String,String>>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
	    // Both time bounds are inclusive, and only rows whose DAddress equals the given address
	    // are returned; the comparison follows SQLite's ordering of the stored values.
	    String sql = "SELECT * FROM device_data where DDateTime >= ? and DDateTime <= ? and DAddress = ?";
	    try
		{
	       mDB = mDBHelper.getWritableDatabase();
	       c = mDB.rawQuery(sql, new String[] {SDateTime, EDateTime, DeviceAddress});
	       while (c.moveToNext())
	       {
	    	  // Each row becomes its own map with five string entries; the Battery and Status
	    	  // values written by AddDeviceData are not copied out.
	    	  Map<String, String> item  = new HashMap<String, String>();
	    	  item.put("DID", c.getString(c.getColumnIndex("DID")));
	    	  item.put("DDateTime", c.getString(c.getColumnIndex("DDateTime")));
	    	  item.put("DAddress", c.getString(c.getColumnIndex("DAddress")));
	    	  item.put("Temperature", c.getString(c.getColumnIndex("Temperature")));
	    	  item.put("Humidity", c.getString(c.getColumnIndex("Humidity")));
	    	  mDeviceDataList.add(item);
	       }
	    }
	    catch (Exception e)
	    {
	       // On failure the rows read before the error are still returned, because the list is
	       // built incrementally.
	       Log.e(TAG, "GetDeviceDataList查询数据失败1："+e.toString());
	    }
	    finally
	    {
	       if (c != null)
	       {
	    	   c.close();
	       }
	       if (mDB != null)
	       {
	    	   mDB.close();
	       }
	    }
	    return mDeviceDataList;
	}
	/**
	 * Works like AddDeviceData but writes four values to need_data, again leaving the first column
	 * null for SQLite to fill.
	 */
	public boolean addNeedData(String DDateTime, String DeviceAddress, String Temperature, String Humidity)
	{
	    SQLiteDatabase mDB = null;
	    Log.e("DataBaseManager", "数据库数据更新");
	    try
		{
	    	mDB = mDBHelper.getWritableDatabase();
	    	Object[] params = {DDateTime, DeviceAddress, Temperature, Humidity};
	    	String sSQL = "INSERT INTO need_data VALUES(null,?,?,?,?)";
	    	mDB.execSQL(sSQL, params);
	    	Log.e("DataBaseManager", "数据库need数据插入成功");
		}
	    catch (Exception e)
		{
	      Log.e(TAG, "数据need插入失败："+e.toString());
	      return false;
		}
	    finally
	    {
	    	if (mDB != null)
	    	{
	    		mDB.close();
	    	}
	    }
	    return true;
	}
	/*
	 * 获取需求界面数据
	 */
	public ArrayList<Map<String, String>> getNeedDataList(String DeviceAddress, String startDateTime)
	{
		ArrayList<Map<String, String>> mNeedDataList = new ArrayList<Map<String,String>>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
	    // The start bound is strict, so a record stamped exactly at startDateTime is left out.
	    String sql = "SELECT * FROM need_data where  DAddress = ? and DDateTime>? ";
	    try
	    {
	    	// Running counter used to number the returned rows in cursor order.
	    	int times = 0;
	    	mDB = mDBHelper.getWritableDatabase();
	    	c = mDB.rawQuery(sql, new String[] {DeviceAddress,startDateTime});
	    	while (c.moveToNext())
	    	{
	    		Map<String, String> item  = new HashMap<String, String>();
	    		item.put("DDateTime", c.getString(c.getColumnIndex("DDateTime")));
	    		times += 1;
	    		// Stores the 1-based position as a string. With three matching rows, the maps
	    		// carry "1", "2" and "3".
	    		item.put("Times", ""+times);
	    		mNeedDataList.add(item);
	    	}
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "GetDeviceDataList查询数据need失败："+e.toString());
	    }
	    finally
	    {
	    	if (c != null)
	    	{
	    		c.close();
	    	}
	    	if (mDB != null)
	    	{
	    		mDB.close();
	    	}
	    }
	    return mNeedDataList;
	}
	/**
	 * 时间段内次数查询
	 * 
	 * @param SDateTime
	 * @param EDateTime
	 * @param DeviceAddress
	 * @return 次数
	 */
	public int getDataTimesList(String SDateTime, String EDateTime,String DeviceAddress)
	{
		int times = 0;
		SQLiteDatabase mDB = null;
		Cursor c = null;
		
	    // COUNT(*) always yields exactly one row, so the loop below runs once and times becomes
	    // the number of need_data rows in the inclusive range for that address.
	    String sql = "select COUNT(*) AS PeeCount from need_data where DDateTime >= ? and DDateTime <= ? and  DAddress = ?";
	    try
	       {
	    	mDB = mDBHelper.getWritableDatabase();
			c = mDB.rawQuery(sql, new String[] {SDateTime, EDateTime,DeviceAddress});
			while (c.moveToNext())
			{
				// If the query fails, times keeps its initial 0, so a failure cannot be told apart
				// from an empty range.
				times = c.getInt(c.getColumnIndex( "PeeCount" ));
			}
		   }
		   catch (Exception e)
		   {
		       Log.e(TAG, "GetDeviceDataList查询数据need失败："+e.toString());
		   }
		   finally
		   {
		       if (c != null)
		       {
		    	   c.close();
		       }
		      if (mDB != null)
		      {
		    	   mDB.close();
		      } 
		   }
	    return times;
		}
		
	
	////////////////////////////设置////////////////////////
	/*
	 * 缓存传感器配置信息
	 */
	public boolean AddDeviceConfig(String DeviceAddress, String DeviceName, String HardVersion, String SoftVersion)
	{
	    SQLiteDatabase mDB = null;
	    try
		{
	      mDB = mDBHelper.getWritableDatabase();
	      // Deleting first keeps device_config at no more than one row, which GetDeviceConfig
	      // relies on when it reads a single set of keys.
	      mDB.execSQL("DELETE FROM device_config");
	      Object[] params = {DeviceAddress, DeviceName, HardVersion, SoftVersion};
	      String sSQL = "INSERT INTO device_config VALUES(?,?,?,?)";
	      mDB.execSQL(sSQL, params);
		}
	    catch (Exception e)
		{
	      Log.e(TAG, "AddDeviceConfig数据插入失败："+e.toString());
	      return false;
		}
	    finally
	    {
	    	if (mDB != null)
	    	{
	    		mDB.close();
	    	}
	    }
	    // The delete and the insert are separate statements without a transaction, so a failed
	    // insert leaves the table empty while still returning false.
	    return true;
	}
	
	/*
	 * 清空数据
	 */
	public void RemoveDeviceConfig()
	{
	    SQLiteDatabase mDB = null;
	    try
		{
	      mDB = mDBHelper.getWritableDatabase();
	      mDB.execSQL("DELETE FROM device_config");
	      Log.d(TAG, "数据清除成功");
		}
	    catch (Exception e)
		{
	      Log.e(TAG, "RemoveDeviceConfig数据清除失败："+e.toString());
		}
	    finally
	    {
	    	if (mDB != null)
	    	{
	    		mDB.close();
	    	}
	    }
	}
	
	/*
	 * 读取传感器地址
	 */
	public Map<String, Object> GetDeviceDate()
	{
		Map<String, Object> data = new HashMap<String, Object>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
	    String sql = "SELECT * FROM device_data ";
	    try
		{
	       mDB = mDBHelper.getWritableDatabase();
	       c = mDB.rawQuery(sql, null);
	       while (c.moveToNext())
	       {
	    	  data.put("DAddress", c.getString(c.getColumnIndex("DAddress")));
	       }
	    }
	    catch (Exception e)
	    {
	       Log.e(TAG, "GetDeviceDate 查询数据失败："+e.toString());
	    }
	    finally
	    {
	       if (c != null)
	       {
	    	   c.close();
	       }
	       if (mDB != null)
	       {
	    	   mDB.close();
	       }
	    }
	    return data;
	}
	/*
	 * 读取最新数据
	 */
	public Map<String, Object> GetDeviceLatestData(String mDeviceAddress)
	{
		Map<String, Object> config = new HashMap<String, Object>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
	    // The subquery picks the largest DID for this address, so the single row read is the one
	    // with the highest DID for the device. If the device has no rows, the map stays empty.
	    String sql = "SELECT * FROM device_data where DID = ( select MAX(DID) from device_data where DAddress = ? ) ";
	    try
		{
	       mDB = mDBHelper.getWritableDatabase();
	       c = mDB.rawQuery(sql, new String[] {mDeviceAddress});
	       while (c.moveToNext())
	       {
	    	  config.put("DDateTime", c.getString(c.getColumnIndex("DDateTime")));
	    	  config.put("Temperature", c.getString(c.getColumnIndex("Temperature")));
	    	  config.put("Humidity", c.getString(c.getColumnIndex("Humidity")));
	       }
	    }
	    catch (Exception e)
	    {
	       Log.e(TAG, "GetDeviceLatestData 查询数据失败2："+e.toString());
	    }
	    finally
	    {
	       if (c != null)
	       {
	    	   c.close();
	       }
	       if (mDB != null)
	       {
	    	   mDB.close();
	       }
	    }
	    return config;
	}
	
	/*
	 * 读取传感器配置信息
	 */
	public Map<String, Object> GetDeviceConfig()
	{
		Map<String, Object> config = new HashMap<String, Object>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
	    String sql = "SELECT * FROM device_config ";
	    try
		{
	       mDB = mDBHelper.getWritableDatabase();
	       c = mDB.rawQuery(sql, null);
	       while (c.moveToNext())
	       {
	    	  config.put("DAddress", c.getString(c.getColumnIndex("DAddress")));
	    	  config.put("DName", c.getString(c.getColumnIndex("DName")));
	    	  config.put("HVersion", c.getString(c.getColumnIndex("HVersion")));
	    	  config.put("SVersion", c.getString(c.getColumnIndex("SVersion")));
	       }
	    }
	    catch (Exception e)
	    {
	       Log.e(TAG, "GetDeviceConfig 查询数据失败："+e.toString());
	    }
	    finally
	    {
	       if (c != null)
	       {
	    	   c.close();
	       }
	       if (mDB != null)
	       {
	    	   mDB.close();
	       }
	    }
	    return config;
	}

	/**
	 * Replaces the whole config_data table with a single (type, music) row. Call this before
	 * UpdateConfigData, since an update has no row to change in an empty table.
	 */
	public boolean addConfigData(int type, String music)
	{
		SQLiteDatabase mDB = null;
		try
		{
			mDB = mDBHelper.getWritableDatabase();
			// Clears old rows so the table keeps one row; without this, repeated calls would add
			// rows and getConfigData would report only the last one.
			mDB.execSQL("DELETE FROM config_data");
			Object[] params =
			{ type, music };
			String sSQL = "INSERT INTO config_data VALUES(?,?)";
			mDB.execSQL(sSQL, params);
			Log.e(TAG , "数据插入成功");
		}
		catch (Exception e)
		{
			Log.e(TAG, "AddDeviceConfig数据插入失败：" + e.toString());
			return false;
		}
		finally
		{
			if (mDB != null)
			{
				mDB.close();
			}
		}
		return true;
	}
	
	/**
	 * Overwrites type and music in every config_data row because the statement has no WHERE
	 * clause. On an empty table it changes nothing yet still returns true.
	 */
	public boolean UpdateConfigData(int type,String music)
	{
		SQLiteDatabase mDB = null;
		boolean bRet = true;
		try
		{
			mDB = mDBHelper.getWritableDatabase();  
			Object[] params = {type, music};	
			String sSQL = "UPDATE config_data set type = ? , music = ?  ";
			mDB.execSQL(sSQL, params);
			Log.e("1212", "DBtype:"+type);
		}
		catch (Exception e)
		{
			// The exception is not logged here, so a failure shows only through the false return.
			bRet = false;
		}
		finally
		{
			if (mDB != null)
			{
				mDB.close();
			}
		}
		return bRet;
	}
	
	/**
	 * Returns type as an Integer and music as a String. If the table held several rows, the last
	 * one read would win.
	 */
	public Map<String, Object> getConfigData()
	{
		Map<String, Object> config = new HashMap<String, Object>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
		String sql = "SELECT  *  FROM  config_data ";
		try
		{
			mDB = mDBHelper.getWritableDatabase();  
			c = mDB.rawQuery(sql, null);
			while (c.moveToNext())
			{
				config.put("type", c.getInt(c.getColumnIndex("type")));
				config.put("music", c.getString(c.getColumnIndex("music")));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getConfigData 查询数据失败：" + e.toString());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			if (mDB != null)
			{
				mDB.close();
			}
		}
		return config;
	}

	/*
	 * 闹铃配置信息
	 */
	public boolean addNotifyData(int notifyId,int notifyTimes)
	{
		SQLiteDatabase mDB = null;
		try
		{
			mDB = mDBHelper.getWritableDatabase();
			mDB.execSQL("DELETE FROM notify_data");
			   Object[] params =
			   {
			       notifyId, notifyTimes
			   };
			String sSQL = "INSERT INTO notify_data VALUES(?,?)";
			mDB.execSQL(sSQL, params);
			Log.e(TAG, "数据插入成功");
		}
		catch (Exception e)
		{
			Log.e(TAG, "AddDeviceConfig数据插入失败：" + e.toString());
			return false;
		}
		finally
		{
			if (mDB != null)
			{
				mDB.close();
			}
		}
		return true;
	}
	/**
	 * Sets notifyId and notifyTimes on every notify_data row, since there is no WHERE clause. It
	 * needs addNotifyData to have created the row first, or nothing changes.
	 */
	public boolean updateNotifyData(int notifyId,int notifyTimes)
	{
		SQLiteDatabase mDB = null;
		boolean bRet = true;
		Log.e("1212", "DB:"+notifyTimes);
		try
		{
			mDB = mDBHelper.getWritableDatabase();  
			Object[] params = {notifyId,notifyTimes};	
			String sSQL = "UPDATE notify_data set notifyId = ? , notifyTimes = ?  ";
			mDB.execSQL(sSQL, params);
			Log.e("1212", "DBtype:"+notifyId);
		}
		catch (Exception e)
		{
			Log.e(TAG, "UpdateDeviceConfigData数据更新失败：" + e.toString());
			bRet = false;
		}
		finally
		{
			if (mDB != null)
			{
				mDB.close();
			}
		}
		return bRet;
	}
	/**
	 * Returns both notify values as Integers, or an empty map when the table is empty or the query
	 * fails.
	 */
	public Map<String, Object> getNotifyData()
	{
		Map<String, Object> config = new HashMap<String, Object>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
		String sql = "SELECT  *  FROM  notify_data ";
		try
		{
			mDB = mDBHelper.getWritableDatabase();  
			c = mDB.rawQuery(sql, null);
			while (c.moveToNext())
			{					
				config.put("notifyId", c.getInt(c.getColumnIndex("notifyId")));
				config.put("notifyTimes", c.getInt(c.getColumnIndex("notifyTimes")));
				// Reads the column a second time only to log it.
				Log.e(TAG, "数据查询成功:"+c.getInt(c.getColumnIndex("notifyId")));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "GetDeviceLatestData 查询数据失败2："+e.toString());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			if (mDB != null)
			{
				mDB.close();
			}
		}
		return config;
	}
	/////////////////////////////////////////////////////////

	/*
	 * 读取尿湿次数（时间段内）
	 */
	public int GetPeeCountDateTime(String DAddress, String SDateTime, String EDateTime)
	{
		int PeeCount = 0;
		SQLiteDatabase mDB = null;
		Cursor c = null;
	    // SUM gives one row even when nothing matches, so the single moveToNext check below is
	    // enough.
	    String sql = "select sum(PeeCount) AS AllPeeCount from diaper_change where DAddress = ? and SDateTime >= ? and SDateTime <= ?";
	    try
	    {
	    	mDB = mDBHelper.getWritableDatabase();
	    	c = mDB.rawQuery(sql, new String[] {DAddress, SDateTime, EDateTime});
	    	if (c.moveToNext())
	    	{
	    		PeeCount = c.getInt(c.getColumnIndex("AllPeeCount"));
	    	}
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "GetPeeCount 查询数据失败："+e.toString());
	    }
	    finally
	    {
	    	if (c != null)
	    	{
	    		c.close();
	    	}
	    	if (mDB != null)
	    	{
	    		mDB.close();
	    	}
	    }
	    return PeeCount;
	}
	/*
	 * 读取尿湿次数
	 */
	public int GetPeeCount(String DAddress)
	{
		int PeeCount = -1;
		SQLiteDatabase mDB = null;
		Cursor c = null;
	    String sql = "select PeeCount from diaper_change where DAddress = ? and EDateTime is null;";
	    try
	    {
	       mDB = mDBHelper.getWritableDatabase();
	       c = mDB.rawQuery(sql, new String[] {DAddress});
	       // Only the first matching row is read; if several open records exist for the address,
	       // the rest are ignored.
	       if (c.moveToNext())
	       {
	    	  PeeCount = c.getInt(c.getColumnIndex("PeeCount"));
	       }
	    }
	    catch (Exception e)
	    {
	       Log.e(TAG, "GetPeeCount 查询数据失败："+e.toString());
	    }
	    finally
	    {
	       if (c != null)
	       {
	    	   c.close();
	       }
	       if (mDB != null)
	       {
	    	   mDB.close();
	       }
	    }
	    return PeeCount;
	}
	
	/*
	 * 初始化，添加开始时间
	 */
	public boolean InitDiaperData(String SDateTime, String DeviceAddress)
	{
	    SQLiteDatabase mDB = null;
	    Log.e("DataBaseManager", "数据库数据更新");
	    try
		{
	    	mDB = mDBHelper.getWritableDatabase();
	    	Object[] params = {SDateTime, DeviceAddress};
	    	// The value order depends on the table's column order in DataBaseHelper; calling this
	    	// again before ChangeDiaper creates a second open record for the same address.
	    	String sSQL = "INSERT INTO diaper_change VALUES(null,?,null,?,'0')";
	    	mDB.execSQL(sSQL, params);
	    	Log.e("InitDiaperData", "数据库数据插入成功");
		}
	    catch (Exception e)
		{
	      Log.e(TAG, "InitDiaperData："+e.toString());
	      return false;
		}
	    finally
	    {
	    	if (mDB != null)
	    	{
	    		mDB.close();
	    	}
	    }
	    return true;
	}
	/*
	 * 读取最后一条换尿布记录的开始时间
	 */
	public String getDiaperDataList(String DeviceAddress)
	{
		// Empty string is returned when the address has no records or the query fails.
		String DDateTime = "";
		SQLiteDatabase mDB = null;
		Cursor c = null;
	    String sql = "SELECT * FROM diaper_change where  DAddress = ?";
	    try
	    {
	    	mDB = mDBHelper.getWritableDatabase();
	    	c = mDB.rawQuery(sql, new String[] {DeviceAddress});
	    	// Walks every record for the address and keeps the SDateTime of the last row returned,
	    	// with no explicit ORDER BY.
	    	while (c.moveToNext())
	    	{
	    		DDateTime = c.getString(c.getColumnIndex("SDateTime"));
	    	}
	    }
	    catch (Exception e)
	    {
	    	Log.e(TAG, "GetDeviceDataList查询数据need失败："+e.toString());
	    }
	    finally
	    {
	    	if (c != null)
	    	{
	    		c.close();
	    	}
	    	if (mDB != null)
	    	{
	    		mDB.close();
	    	}
	    }
	    return DDateTime;
	}

	/*
	 * 尿湿数据次数++
	 */
	public boolean DiaperDataAddPeeCount(String DeviceAddress)
	{
	    SQLiteDatabase mDB = null;
	    Log.e("DataBaseManager", "数据库数据更新");
	    try
		{
	    	mDB = mDBHelper.getWritableDatabase();	    		   
	    	// PeeCount = PeeCount+1 is evaluated inside SQLite, so no read-modify-write round trip
	    	// is needed. It relies on InitDiaperData having set the count to '0' rather than null.
	    	String sSQL = " UPDATE diaper_change set PeeCount = PeeCount+1 where DAddress = ? and EDateTime is null;";
	    	Object[] params = {DeviceAddress};
	    	mDB.execSQL(sSQL, params);
	    	Log.e("DiaperDataAddPeeCount", "数据库数据插入成功");
		}
	    catch (Exception e)
		{
	      Log.e(TAG, "DiaperDataAddPeeCount："+e.toString());
	      return false;
		}
	    finally
	    {
	    	if (mDB != null)
	    	{
	    		mDB.close();
	    	}
	    }
	    return true;
	}
	/*
	 * 换尿布操作
	 */
	public boolean ChangeDiaper(String EDateTime, String DeviceAddress)
	{
	    SQLiteDatabase mDB = null;
	    Log.e("DataBaseManager", "数据库数据更新");
	    try
		{
	    	mDB = mDBHelper.getWritableDatabase();	    		   
	    	String sSQL = " UPDATE diaper_change set EDateTime = ? where DAddress = ? and EDateTime is null;";
	    	Object[] params = {EDateTime, DeviceAddress};
	    	mDB.execSQL(sSQL, params);
	    	Log.e("ChangeDiaper", "数据库数据插入成功");
		}
	    catch (Exception e)
		{
	      Log.e(TAG, "ChangeDiaper："+e.toString());
	      return false;
		}
	    finally
	    {
	    	if (mDB != null)
	    	{
	    		mDB.close();
	    	}
	    }
	    return true;
	}

	// ==============添加粉丝功能==================
	public Map<String, Object> getFansData()
	{
		Map<String, Object> config = new HashMap<String, Object>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
		String sql = "SELECT  *  FROM  fans_data ";
		try
		{
			mDB = mDBHelper.getWritableDatabase();
			c = mDB.rawQuery(sql, null);
			while (c.moveToNext())
			{
				config.put("fans", c.getInt(c.getColumnIndex("fans")));
				config.put("attention", c.getString(c.getColumnIndex("attention")));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getfans_data 查询数据失败：" + e.toString());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			if (mDB != null)
			{
				mDB.close();
			}
		}
		return config;
	}
	
	/**
	 * Replaces fans_data with a single (fans, attention) row, deleting first so the table never
	 * grows past one row through this method.
	 */
	public boolean addFansData(int fans, int attention)
	{
		SQLiteDatabase mDB = null;
		try
		{
			mDB = mDBHelper.getWritableDatabase();
			mDB.execSQL("DELETE FROM fans_data");
			Object[] params =
			{ fans, attention };
			String sSQL = "INSERT INTO fans_data VALUES(?,?)";
			mDB.execSQL(sSQL, params);
			Log.e(TAG, "数据插入成功");
		}
		catch (Exception e)
		{
			Log.e(TAG, "AddDeviceConfig数据插入失败：" + e.toString());
			return false;
		}
		finally
		{
			if (mDB != null)
			{
				mDB.close();
			}
		}
		return true;
	}
	
	/**
	 * Updates fans and attention on every fans_data row because there is no WHERE clause; it needs
	 * addFansData to have created a row first.
	 */
	public boolean updateFansData(int fans, int attention)
	{
		SQLiteDatabase mDB = null;
		boolean bRet = true;
		try
		{
			mDB = mDBHelper.getWritableDatabase();
			Object[] params =
			{ fans, attention };
			String sSQL = "UPDATE fans_data set fans = ? , attention = ?  ";
			mDB.execSQL(sSQL, params);
		}
		catch (Exception e)
		{
			Log.e(TAG, "UpdateDeviceConfigData数据更新失败：" + e.toString());
			bRet = false;
		}
		finally
		{
			if (mDB != null)
			{
				mDB.close();
			}
		}
		return bRet;
	} 
	
	// ==============聊天信息===================
	public ArrayList<Map<String, String>> getMsgData()
	{
		ArrayList<Map<String, String>> msgList = new ArrayList<Map<String, String>>();
		SQLiteDatabase mDB = null;
		Cursor c = null;
		String sql = "SELECT  *  FROM  msg_data ";
		try
		{
			mDB = mDBHelper.getWritableDatabase();
			c = mDB.rawQuery(sql, null);
			while (c.moveToNext())
			{
				Map<String, String> item = new HashMap<String, String>();
				item.put("msg", c.getString(c.getColumnIndex("msg")));
				msgList.add(item);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getfans_data 查询数据失败：" + e.toString());
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
			if (mDB != null)
			{
				mDB.close();
			}
		}
		return msgList;
	}

	/**
	 * Appends a message row. The leading null lets SQLite fill the first column, so unlike the
	 * settings tables, rows build up until delMsg clears them.
	 */
	public boolean addMsgData(String msg, String type)
	{
		SQLiteDatabase mDB = null;
		try
		{
			mDB = mDBHelper.getWritableDatabase();
			Object[] params =
			{ msg, type };
			String sSQL = "INSERT INTO msg_data VALUES(null,?,?)";
			mDB.execSQL(sSQL, params);
			Log.e(TAG, "数据插入成功");
		}
		catch (Exception e)
		{
			Log.e(TAG, "AddDeviceConfig数据插入失败：" + e.toString());
			return false;
		}
		finally
		{
			if (mDB != null)
			{
				mDB.close();
			}
		}
		return true;
	}
	/**
	 * Deletes every msg_data row. Errors are only logged, and nothing tells the caller whether the
	 * table was cleared.
	 */
	public void delMsg()
	{
		SQLiteDatabase mDB = null;
		try
		{
			mDB = mDBHelper.getWritableDatabase();
			String sSQL = "DELETE FROM msg_data";
			mDB.execSQL(sSQL);
			Log.e(TAG, "数据插入成功");
		}
		catch (Exception e)
		{
			Log.e(TAG, "AddDeviceConfig数据删除失败：" + e.toString());
		}
		finally
		{
			if (mDB != null)
			{
				mDB.close();
			}
		}
	} 
}
