/*
 * Builds the local SQLite schema through SQLiteOpenHelper. On first open it creates every table
 * and seeds an ID counter row for most of them; on a version change it drops and rebuilds every
 * table, which discards all stored rows. Both scripts are single strings of statements joined by
 * semicolons. They are split and run one at a time because execSQL runs one statement per call.
 */
package com.jalribex.fma.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/** 
 * 描 述：本地数据库操作类
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Drops all 18 tables, including the counter tables TblsID and LastID, so a rebuild starts
	 * from an empty schema. The "if exists" clause lets each drop run even when the table is
	 * absent.
	 */
	private final String DROP_SQL = "drop table if exists User;drop table if exists Device;drop table if exists Activity;drop table if exists Scale;" +
			"drop table if exists HeartRate;drop table if exists Temp;drop table if exists SpO2;drop table if exists SpO2Wave;drop table if exists Glu;" +
			"drop table if exists Urine;drop table if exists Ecg;drop table if exists EcgWave;drop table if exists Nib;drop table if exists NibWave;" +
			"drop table if exists Msg;drop table if exists LastData;drop table if exists TblsID;drop table if exists LastID";
	/**
	 * Creates 18 tables and then seeds TblsID with an id of 1 for 16 of them; TblsID and LastID
	 * get no seed row, and LastID starts empty. The wave tables link to their parent record
	 * through spo2Id, ecgId or nibId instead of userId. Because the script is split on every
	 * semicolon, no statement or text literal added here may contain one.
	 */
	private final String CREATE_SQL = "create table User(id integer primary key,name text,phone text,sex text,birthday text,cardNo text," +
			"headIcon text,userId integer,doctorId integer,areaId integer,groupId integer,groupName text,memNum integer," +
			"height integer,weight integer,stepsGoal integer,bandAddress text,scaleAddress text,sync integer);" +		
			"create table Device(id integer primary key,userId integer,name text,address text,sync integer);" +
			"create table Activity(id integer primary key,userId integer,deviceId integer,battery integer,goal integer,steps integer,calories integer," +
			"distance integer,duration integer,type integer,desc text,beginTime text,endTime text,sync integer,recordId integer);" +
			"create table Scale(id integer primary key,userId integer,deviceId integer,height integer,weight integer,bmi integer," +
			"result integer,resultDesc text,time text,sync integer,recordId integer);" +
			"create table HeartRate(id integer primary key,userId integer,deviceId integer,hr integer," +
			"result integer,resultDesc text,time text,sync integer,recordId integer);" +
			"create table Temp(id integer primary key,userId integer,deviceId integer,temp integer,result integer,resultDesc text," +
			"time text,sync integer,recordId integer);" +			
			"create table SpO2(id integer primary key,userId integer,deviceId integer,spo2 integer,spo2Desc text," +
			"pr integer,prDesc text,pi integer,mode integer,modeDesc text,time text,sync integer,recordId integer);" +
			"create table SpO2Wave(id integer primary key,spo2Id integer,data integer,flag integer);" +
			"create table Glu(id integer primary key,userId integer,deviceId integer,type integer,typeDesc text,glu integer,result integer,resultDesc text," +
			"time text,sync integer,recordId integer);" +			
			"create table Urine(id integer primary key,userId integer,deviceId integer," +
			"leu integer,nit integer,ubg integer,pro integer,ph integer,bld integer,sg integer,ket integer,bil integer,glu integer,vc integer," +
			"time text,sync integer,recordId integer);" +			
			"create table Ecg(id integer primary key,userId integer,deviceId integer,beginTime text,endTime text," +
			"result integer,resultDesc text,hr integer,sync integer,recordId integer);" +
			"create table EcgWave(id integer primary key,ecgId integer,frameNum integer,data integer,flag integer);" +
			"create table Nib(id integer primary key,userId integer,deviceId integer,beginTime text,endTime text,hr integer," +
			"hrDesc text,pulse integer,map integer,sys integer,dia integer,grade integer,gradeDesc text,sync integer,recordId integer);" +			
			"create table NibWave(id integer primary key,nibId integer,data integer,flag integer);" +
			"create table Msg(id integer primary key,docId integer,memId integer,userId integer,message text,stat integer,docStat integer," +
			"time text,sync integer,recordId integer);" +
			"create table LastData(id integer primary key,userId integer,type text,typeName text,level integer,levelName text,value text,desc text,time text);" +
			"create table TblsID(name text primary key,id integer);" +
			"create table LastID(name text primary key,userId integer,recordId integer);" +			
			"insert into TblsID(name,id) values('User',1);" +
			"insert into TblsID(name,id) values('Device',1);" +
			"insert into TblsID(name,id) values('Activity',1);" +
			"insert into TblsID(name,id) values('Scale',1);" +
			"insert into TblsID(name,id) values('HeartRate',1);" +
			"insert into TblsID(name,id) values('Temp',1);" +
			"insert into TblsID(name,id) values('SpO2',1);" +
			"insert into TblsID(name,id) values('SpO2Wave',1);" +
			"insert into TblsID(name,id) values('Glu',1);" +
			"insert into TblsID(name,id) values('Urine',1);" +
			"insert into TblsID(name,id) values('Ecg',1);" +
			"insert into TblsID(name,id) values('EcgWave',1);" +
			"insert into TblsID(name,id) values('Nib',1);" +
			"insert into TblsID(name,id) values('NibWave',1);" +
			"insert into TblsID(name,id) values('Msg',1);" +
			"insert into TblsID(name,id) values('LastData',1)";

	public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		// The name and version go to SQLiteOpenHelper, which calls onCreate on first open and
		// onUpgrade when the stored version is lower than this version.
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			// A failure stops the remaining statements and is only logged; statements already run
			// stay in place.
			createTbls(database);
		}
		catch (Exception ex) {
			Log.e("SQLiteHelper", ex.getMessage(), ex);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int fromVersion, int toVersion) {
		if (toVersion != fromVersion) {
			try {
				// A missing table is skipped by "if exists"; any other failure skips the rest of the
				// drop and the whole create, and only a log entry remains.
				dropTbls(database);
				// The create step runs after the drop step, because the create statements have no
				// "if not exists" and the seed inserts would clash with existing TblsID keys.
				createTbls(database);
			}
			catch (Exception ex) {
				Log.e("SQLiteHelper", ex.getMessage(), ex);
			}
		}
	}

	/** 
	 * 创建所有表并初始化表ID
	 * @param database
	 * @return void
	 */
	private void createTbls(SQLiteDatabase database) {
		// Runs the pieces in order, so each table exists before the TblsID inserts that follow it.
		// String.split drops trailing empty pieces, so a closing semicolon would add no empty
		// statement.
		String[] sqls = CREATE_SQL.split(";");
		if (sqls.length > 0) {
			for (int i = 0; i < sqls.length; i++) {
				database.execSQL(sqls[i]);
			}
		}
	}

	/** 
	 * 删除所有表
	 * @param database
	 * @return void
	 */
	private void dropTbls(SQLiteDatabase database) {
		// Splits the drop script the same way, so each piece is one drop statement.
		String[] sqls = DROP_SQL.split(";");
		if (sqls.length > 0) {
			for (int i = 0; i < sqls.length; i++) {
				database.execSQL(sqls[i]);
			}
		}
	}
}
