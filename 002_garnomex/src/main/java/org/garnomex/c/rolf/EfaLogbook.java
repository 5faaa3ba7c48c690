package org.garnomex.c.rolf;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;
import org.garnomex.c.jack.TaskManager;
import org.garnomex.c.uUtils.FileArchive;
import org.garnomex.c.uUtils.Pedigree;
import org.garnomex.c.uUtils.XmlTag;

/**
 * A class to hold a number of EFA tables for their import from efa data Xml
 * files.
 * 
 */
public class EfaLogbook implements CfgItem {

	/**
	 * A map of all GUIDs in the backup file with their respective table name 
	 * and row position
	 */
	private HashMap<String, String> guids;
	
	/**
	 * SQL Data Type definitions for all tables in the data base to import
	 */
	enum SQL_TYPE {
		VARCHAR, INT, BIGINT, DATE, TIME, TEXT;
		
		/**
		 * decode the SQL Type into the enum
		 * @param sqlDef the full SQL data type description
		 * @return the enum type
		 */
		static SQL_TYPE getType(String sqlDef) {
			// The name is upper-cased, so "int(10)" gives INT and "date" gives DATE. Any name
			// valueOf rejects, and a null definition, falls back to VARCHAR.
			try {
				if (sqlDef.contains("(")) 
					return SQL_TYPE.valueOf(sqlDef.substring(0, sqlDef.indexOf("(")).toUpperCase());
				else 
					return SQL_TYPE.valueOf(sqlDef.toUpperCase());
			} catch (Exception e) {}
			return VARCHAR;
		}
		
		/**
		 * Check whether this value can be assigned to this type without error
		 * @param sqlType the decoded SQL type 
		 * @param sqlDef the SQL definition
		 * @param value the value to check
		 * @return true if the value can be assigned and false otherwise
		 */
		static boolean check(SQL_TYPE sqlType, String sqlDef, String value) {
			// sqlDef matters only for VARCHAR, where it supplies the size.
			switch (sqlType) {
			case VARCHAR:
				return checkSize(sqlDef, value);
			case INT:
				return checkInteger(value);
			case BIGINT:
				return checkLong(value);
			case DATE:
				return checkDate(value);
			case TIME:
				return checkTime(value);
			case TEXT:
				// TEXT is limited by character count, below 65536.
				return value.length() < 65536;
			}
			return false;
		}

		/**
		 * Check for strings, whether their content exeeds the limit.
		 * 
		 * @param sqlDef the SQL definition
		 * @param value  the value to check
		 * @return true, if the value is NOT too large
		 */
		static boolean checkSize(String sqlDef, String value) {
			try {
				// if there is no (, the size is unknown => not ok.
				if (!sqlDef.contains("(")) 
					return false;
				// After trimming, the definition must end with ")"; "varchar(64)" gives 64.
				// ColDefinition trims, so indexOf on the untrimmed string finds the same position.
				// A VARCHAR without a size never passes.
				int size = Integer.parseInt(sqlDef.trim().substring(sqlDef.indexOf("(")+1, sqlDef.trim().length()-1));
				if (value.length() <= size) 
					return true;
				else 
					return false;
			} catch (Exception e) {
				return false;
			} 
		}
				
		/**
		 * Check whether the given value can be parsed as integer.
		 * 
		 * @param value the string to check
		 * @return true if the string can be converted to this data type.
		 */
		static Boolean checkInteger(String value) {
			try {
				// Only the int range passes; "2147483648" fails here though it fits BIGINT.
				Integer.parseInt(value);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Check whether the given value can be parsed as long.
		 * 
		 * @param value the string to check
		 * @return true if the string can be converted to this data type.
		 */
		static Boolean checkLong(String value) {
			try {
				Long.parseLong(value);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		
		/**
		 * Check whether the given value can be parsed as date, either yyyy-MM-dd
		 * or dd.MM.yyyy.
		 * 
		 * @param value the string to check
		 * @return true if the string can be converted to this data type.
		 */
		static Boolean checkDate(String value) {
			try {
				// SimpleDateFormat is lenient by default, and parse(String) ignores trailing text.
				// Out-of-range days therefore roll over rather than fail.
				SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd");
				parser.parse(value);
				return true;
			} catch (Exception e1) {
				try {
					SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yyyy");
					parser.parse(value);
					return true;
				} catch (Exception e2) {
					return false;
				}
			}
		}
		
		/**
		 * Check whether the given value is a time with two or three integer parts
		 * separated by colons.
		 * 
		 * @param value the string to check
		 * @return true if the string can be converted to this data type.
		 */
		static Boolean checkTime(String value) {
			// Accepts "12:30" and "12:30:15". Parts are not range-checked, so "99:99" passes,
			// while "12" and "1:2:3:4" fail.
			if (value.contains(":")) {
				try {
					Integer.parseInt(value.substring(0, value.indexOf(":")));
					String remainder = value.substring(value.indexOf(":")+1);
					if (remainder.contains(":")) {
						Integer.parseInt(remainder.substring(0, remainder.indexOf(":")));
						Integer.parseInt(remainder.substring(remainder.indexOf(":")+1));
						return true;
					} else {
						Integer.parseInt(remainder);
						return true;
					} 
				} catch (Exception e) {
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * One column of a table definition. getDefinitionCsv joins the parts with spaces, e.g.
	 * "varchar(16) DEFAULT NULL," with the comma taken from default_value as given. checkSize
	 * relies on the trim in the constructor.
	 */
	class ColDefinition {
		final String name;                // column name
		final String sqlTypeDef;          // full type definition
		final SQL_TYPE sqlType;           // data type without size (e.g. varchar)
		final String default_yesno;       // fix definition, no parameter
		final String default_value;       // fix definition, no parameter
		ColDefinition(String name, String sqlTypeDef, String default_yesno, String default_value) {
			this.name = name;
			this.sqlTypeDef = sqlTypeDef.trim();
			this.sqlType = SQL_TYPE.getType(this.sqlTypeDef);
			this.default_yesno = default_yesno;
			this.default_value = default_value;
		}
		
		String getDefinitionCsv() {
			return sqlTypeDef + " " + default_yesno + " " + default_value;
		}
		
		boolean checkValue(String value) {
			return SQL_TYPE.check(sqlType, sqlTypeDef, value);
		}
	}

    /**
     * Definitions of the efa tables
     */
 	private void initTableDefinitions() {
 		// Keys are efa type names, matched against the header type or "efa2" plus the CSV name.
 		// Column order within a table does not matter, because output is sorted.
 		table_defs.put("efa2admins", new ColDefinition[] {
 				new ColDefinition("AdministerProjectClubwork", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("AdministerProjectLogbook", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("AdvancedEdit", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Backup", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ChangeCount", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ChangePassword", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Configuration", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditAdmins", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditBoatDamages", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditBoatReservation", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditBoats", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditBoatStatus", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditClubwork", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditCrews", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditDestinations", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditFahrtenabzeichen", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditGroups", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditLogbook", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditPersons", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EditStatistics", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ExecCommand", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ExitEfa", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("LockEfa", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("MsgMarkReadAdmin", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("MsgMarkReadBoatMaintenance", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("MsgReadAdmin", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("MsgReadBoatMaintenance", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Name", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Password", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("RemoteAccess", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Restore", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ShowLogfile", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("SyncKanuEfb", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("UpdateEfa", "varchar(16) ", "DEFAULT", "NULL,")});
 		table_defs.put("efa2autoincrement", new ColDefinition[] {
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("IntValue", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("LongValue", "bigint(20) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Sequence", "varchar(64) ", "NOT", "NULL")});
 		table_defs.put("efa2boatdamages", new ColDefinition[] {
 				new ColDefinition("BoatId", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("Claim", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Damage", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Description", "varchar(1024) ", "NOT", "NULL"), 
 				new ColDefinition("FixDate", "date ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FixTime", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Fixed", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FixedByPersonId", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("LogbookText", "varchar(1024) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Notes", "varchar(1024) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ReportDate", "date ", "NOT", "NULL"), 
 				new ColDefinition("ReportTime", "varchar(16) ", "NOT", "NULL"), 
 				new ColDefinition("ReportedByPersonId", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ReportedByPersonName", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Severity", "varchar(16) ", "DEFAULT", "NULL")});
 		table_defs.put("efa2boatreservations", new ColDefinition[] {
 				new ColDefinition("BoatId", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("Contact", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("DateFrom", "date ", "NOT", "NULL"), 
 				new ColDefinition("DateTo", "date ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("PersonId", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Reason", "varchar(256) ", "NOT", "NULL"), 
 				new ColDefinition("Reservation", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("TimeFrom", "time ", "NOT", "NULL"), 
 				new ColDefinition("TimeTo", "time ", "NOT", "NULL"), 
 				new ColDefinition("Type", "varchar(64) ", "NOT", "NULL")});
 		table_defs.put("efa2boats", new ColDefinition[] {
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("DefaultSessionType", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("DefaultVariant", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Id", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("InvalidFrom", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("LastVariant", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("MaxNotInGroup", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Name", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("NameAffix", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Owner", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("TypeCoxing", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("TypeDescription", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("TypeRigging", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("TypeSeats", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("TypeType", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("TypeVariant", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ValidFrom", "bigint(20) ", "NOT", "NULL")});
 		table_defs.put("efa2boatstatus", new ColDefinition[] {
 				new ColDefinition("BaseStatus", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("BoatId", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("BoatText", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("Comment", "varchar(1024) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("CurrentStatus", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL")});
 		table_defs.put("efa2config", new ColDefinition[] {
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("Name", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Value", "varchar(64) ", "NOT", "NULL")});
 		table_defs.put("efa2crews", new ColDefinition[] {
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("CoxId", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew1Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew2Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew3Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew4Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew5Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew6Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew7Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew8Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew9Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew10Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew11Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew12Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew13Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew14Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew15Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew16Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew17Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew18Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew19Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew20Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew21Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew22Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew23Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew24Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Id", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("Name", "varchar(64) ", "NOT", "NULL")});
 		table_defs.put("efa2destinations", new ColDefinition[] {
 				new ColDefinition("ChangeCount", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Distance", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("End", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Id", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("InvalidFrom", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("Name", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Roundtrip", "varchar(16) ", "NOT", "NULL"), 
 				new ColDefinition("Start", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("StartIsBoathouse", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ValidFrom", "bigint(20) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("WatersIdList", "varchar(256) ", "DEFAULT", "NULL")});
 		table_defs.put("efa2fahrtenabzeichen", new ColDefinition[] {
 				new ColDefinition("Abzeichen", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("AbzeichenAB", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("Fahrtenheft", "varchar(1024) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Kilometer", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("KilometerAB", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("PersonId", "varchar(64) ", "NOT", "NULL")});
 		table_defs.put("efa2groups", new ColDefinition[] {
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("Color", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Id", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("InvalidFrom", "Bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("MemberIdList", "varchar(1024) ", "NOT", "NULL"), 
 				new ColDefinition("Name", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("ValidFrom", "Bigint(20) ", "DEFAULT", "NULL,")});
 		table_defs.put("efa2logbook", new ColDefinition[] {
 				new ColDefinition("Boat", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("BoatCaptain", "int(10) ", "DEFAULT", "'1',"), 
 				new ColDefinition("BoatVariant", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("Comments", "varchar(1024) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("CoxId", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("CoxName", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew1Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew1Name", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew2Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew2Name", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew3Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew3Name", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew4Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew4Name", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew5Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew5Name", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew6Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew6Name", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew7Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew7Name", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew8Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Crew8Name", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Date", "date ", "DEFAULT", "NULL,"), 
 				new ColDefinition("DestinationId", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("DestinationName", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("DestinationVariantName", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Distance", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EndDate", "date ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EndTime", "time ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EntryId", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("SessionType", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("StartTime", "time ", "NOT", "NULL"), 
 				new ColDefinition("rolfcrew", "varchar(1024) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("WatersIdList", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("WatersNameList", "varchar(256) ", "DEFAULT", "NULL")});
 		table_defs.put("efa2messages", new ColDefinition[] {
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("Date", "date ", "NOT", "NULL"), 
 				new ColDefinition("From", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("MessageId", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("Read", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ReplyTo", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Subject", "varchar(1024) ", "NOT", "NULL"), 
 				new ColDefinition("Text", "text ", "NOT", "NULL"), 
 				new ColDefinition("Time", "time ", "NOT", "NULL"), 
 				new ColDefinition("To", "varchar(64) ", "NOT", "NULL")});
 		table_defs.put("efa2persons", new ColDefinition[] {
 				new ColDefinition("Id", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("ValidFrom", "Bigint(20) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("InvalidFrom", "Bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("Association", "Int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Birthday", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("ChangeCount", "Int(10) ", "NOT", "NULL"), 
 				new ColDefinition("Disability", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Email", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ExcludeFromCompetition", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FirstName", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Freeuse", "Varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Gender", "Varchar(16) ", "NOT", "NULL"), 
 				new ColDefinition("InputShortcut", "Varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("LastName", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "Bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("MembershipNo", "Int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("NameAffix", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("StatusId", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Title", "varchar(16) ", "DEFAULT", "NULL")});
 		table_defs.put("efa2project", new ColDefinition[] {
 				new ColDefinition("AddressCity", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("AddressStreet", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("AdminEmail", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("AdminName", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("BoathouseId", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("ClubName", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("CurrentLogbookEfaBase", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("CurrentLogbookEfaBoathouse", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Description", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("EndDate", "date ", "DEFAULT", "NULL,"), 
 				new ColDefinition("GlobalAssociationLogin", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("GlobalAssociationMemberNo", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("GlobalAssociationName", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("LastDrvFaYear", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("LastDrvWsYear", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("LastLogbookSwitch", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("MemberOfDRV", "varchar(16) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Name", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ProjectID", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ProjectName", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("RegionalAssociationName", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("StartDate", "date ", "DEFAULT", "NULL,"), 
 				new ColDefinition("StorageLocation", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("StorageType", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Type", "varchar(64) ", "NOT", "NULL")});
 		table_defs.put("efa2sessiongroups", new ColDefinition[] {
 				new ColDefinition("ActiveDays", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("EndDate", "date ", "NOT", "NULL"), 
 				new ColDefinition("Id", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("Logbook", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Name", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Route", "varchar(256) ", "NOT", "NULL"), 
 				new ColDefinition("StartDate", "date ", "NOT", "NULL")});
 		table_defs.put("efa2statistics", new ColDefinition[] {
 				new ColDefinition("AggregationAvgDistanceBarSize", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("AggregationCoxDistanceBarSize", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("AggregationDistanceBarSize", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("AggregationDurationBarSize", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("AggregationRowDistanceBarSize", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("AggregationSessionsBarSize", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("AggregationSpeedBarSize", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Aggregations", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ChangeCount", "Int(10) ", "NOT", "NULL"), 
 				new ColDefinition("CompPercentFulfilled", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("CompYear", "int(10) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("DateFrom", "date ", "DEFAULT", "NULL,"), 
 				new ColDefinition("DateTo", "date ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterBoatCoxing", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterBoatCoxingAll", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterBoatOwner", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterBoatOwnerAll", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterBoatRigging", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterBoatRiggingAll", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterBoatSeats", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterBoatSeatsAll", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterBoatType", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterBoatTypeAll", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterGender", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterGenderAll", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterPromptPerson", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterSessionType", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterSessionTypeAll", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("FilterStatus", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Id", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "Bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("Name", "varchar(256) ", "NOT", "NULL"), 
 				new ColDefinition("OptionDistanceWithUnit", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("OptionIgnoreNullValues", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("OptionShowValidLastTrip", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("OptionSumGuestsAndOthers", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("OptionTruncateDistance", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("OutputCsvQuotes", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("OutputCsvSeparator", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("OutputEncoding", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("OutputFile", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("OutputType", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Position", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("PubliclyAvailable", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ShowFields", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("ShowLogbookFields", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("SortingCriteria", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("SortingOrder", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("StatisticCategory", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("StatisticKey", "varchar(256) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("StatisticType", "varchar(256) ", "DEFAULT", "NULL")});
 		table_defs.put("efa2status", new ColDefinition[] {
 				new ColDefinition("Id", "Int(10) ", "NOT", "NULL"), 
 				new ColDefinition("ChangeCount", "Int(10) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Membership", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Name", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Type", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Details", "varchar(1024) ", "DEFAULT", "NULL")});
 		table_defs.put("efa2types", new ColDefinition[] {
 				new ColDefinition("Category", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("LastModified", "bigint(20) ", "NOT", "NULL"), 
 				new ColDefinition("Position", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("Type", "varchar(64) ", "NOT", "NULL"), 
 				new ColDefinition("Value", "varchar(64) ", "NOT", "NULL")});
 		table_defs.put("efa2waters", new ColDefinition[] {
 				new ColDefinition("ChangeCount", "int(10) ", "NOT", "NULL"), 
 				new ColDefinition("Details", "varchar(1024) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Id", "varchar(64) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("LastModified", "bigint(20) ", "DEFAULT", "NULL,"), 
 				new ColDefinition("Name", "varchar(64) ", "NOT", "NULL")});
 	}
		
	private HashMap<String, ColDefinition[]> table_defs = new HashMap<String, ColDefinition[]>();
	/**
	 * A map of tables, which can be imported from a csv list or from an Xml
	 * backup file.
	 */
	public HashMap<String, EfaTable> tableReference;
	/**
	 * A map of table names to their file names in the backup
	 */
	private HashMap<String, String> filenames;
	/**
	 * The header of the data backup
	 */
	private XmlTag meta;
	/**
	 * The associated configuration handle
	 */
	private CfgHandle cfg;

	/**
	 * Check whether the given string is a GUID by syntax. Whether its components
	 * are correct, is not checked.
	 * 
	 * @param toCheck the string to check
	 * @return true, if 36 arbitrary characters in the correct GUID format.
	 */
	private boolean isGUID(String toCheck) {
		// Checks only length 36 and dashes at 8, 13, 18 and 23 (8-4-4-4-12). The other characters
		// are not checked.
		return (toCheck.length() == 36 && toCheck.charAt(8) == '-' && toCheck.charAt(13) == '-'
				&& toCheck.charAt(18) == '-' && toCheck.charAt(23) == '-');
	}

	/**
	 * Check whether the given string is a date by syntax.
	 * 
	 * @param string to check
	 * @return true, if it can be parsed with the format dd.MM.yyyy.
	 */
	private boolean isDate(String string) {
		// Default leniency applies, so "32.01.2020" still parses.
		DateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
		try {
			format.parse(string);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * Convenience method to add a table from a recognized CSV file.
	 * 
	 * @param name the name of the table
	 * @param csvtable the csv contents of the table
	 */
	void addCsvTable(String name, String csvtable) {
		// An unknown name falls back to the logbook definitions: "boats" uses efa2boats, "xyz"
		// uses efa2logbook.
		String type = table_defs.get("efa2" + name) != null ? "efa2" + name : "efa2logbook";
		// create the maps, if not yet existing
		if (tableReference == null) {
			tableReference = new HashMap<String, EfaTable>();
		}
		if (filenames == null) {
			filenames = new HashMap<String, String>();
		}
		EfaTable newTable = new EfaTable(type, csvtable);
		tableReference.put(name, newTable);
		// For example "boats.efa2boats". exportBackup writes the CSV under this entry name.
		filenames.put(name, name + "." + type);
	}

	/**
	 * Import all tables from the backup into this object
	 * 
	 * @param backupFilePath the backup file to import from
	 * @param callBack       a callback to put any feedback to
	 */
	void importBackup(String backupFilePath, TaskManager.RequestDispatcherIF callBack) {
		FileArchive efaBackup = new FileArchive(backupFilePath, cfg.getJack());
		efaBackup.read();
		efaBackup.setCharset("UTF-8");
		// Drops the previous tables, including those added by addCsvTable.
		tableReference = new HashMap<String, EfaTable>();
		filenames = new HashMap<String, String>();
		for (String fname : efaBackup.getFilenames("*.*")) {
			String fcontents = (String) efaBackup.getContent(efaBackup.getIndexFor(fname));
			if (fname.equalsIgnoreCase("backup.meta")) {
				meta = new XmlTag(fcontents, new String[0], false);
			} else {
				// Every file other than backup.meta is read as an XML table.
				EfaTable efaTable = new EfaTable(fcontents);
				String resultMessage = (efaTable.importResult.length() > 0)
						? "Import error listing:\n" + efaTable.importResult + "\n" + efaTable.getStatistics(1)
						: "Import successful:\n" + efaTable.getStatistics(1);
				callBack.sendRequest(new TaskManager.RequestMessage("", resultMessage,
						1, 0.0, this));
				// Keyed by the name in the table header. If two files carry the same name, the
				// later one is kept.
				tableReference.put(efaTable.name, efaTable);
				filenames.put(efaTable.name, fname);
			}
		}
		callBack.sendRequest(new TaskManager.RequestMessage("", tableReference.size() + " tables read.\n",
				1, 0.0, this));
	}

	/**
	 * Get the meta.xml and update the timestamp as well as the records 
	 * counts.
	 */
	private void updateMeta() {
		// meta is set only by importBackup, and only when the backup contains backup.meta. Tables
		// absent from tableReference keep their old record count.
		for (Pedigree ot : meta.getChildren()) {
			XmlTag xot = (XmlTag) ot;
			if (xot.tagID().equalsIgnoreCase("TimeStamp")) {
				xot.setOpenTagText(""+ System.currentTimeMillis());
			} else if (xot.tagID().equalsIgnoreCase("Object")) {
				String tableName = "";
				for (Pedigree ft : xot.getChildren()) {
					if (((XmlTag) ft).tagID().equalsIgnoreCase("Name")) 
						tableName = ((XmlTag) ft).getOpenTagText();
				}
				EfaTable table = tableReference.get(tableName);
				if (table != null) {
					for (Pedigree ft : xot.getChildren()) {
						if (((XmlTag) ft).tagID().equalsIgnoreCase("Records")) {
							((XmlTag) ft).setOpenTagText(""+ table.rows.size());
						}
					}					
				}
			}
		}
	}
	
	/**
	 * Export all tables as csv into a new backup file
	 * 
	 * @param backupFilePath the backup file to export to
	 * @return a flag whether the save to zip went by
	 */
	public boolean exportBackup(String backupFilePath) {
		// Writes the CSV under the imported entry names, with no backup.meta. tableReference and
		// filenames are filled together, so every table has an entry name. Returns the result of
		// store.
		FileArchive efaBackup = new FileArchive(backupFilePath, cfg.getJack());
		efaBackup.setCharset("UTF-8");
		for (String tableName : tableReference.keySet()) {
			EfaTable efaTable = tableReference.get(tableName);
			int indexTable = efaBackup.getIndexFor(filenames.get(tableName));
			efaBackup.putContent(indexTable, efaTable.getCsv());
		}
		boolean saved = efaBackup.store(false);
		return saved;
	}

	/**
	 * Export all tables from the backup into a new backup file
	 * 
	 * @param backupFilePath the backup file to export to
	 * @param callBack       a callback to put any feedback to
	 */
	@SuppressWarnings("unused")
	private void exportBackup(String backupFilePath, TaskManager.RequestDispatcherIF callBack) {
		// populate the archive
		FileArchive efaBackup = new FileArchive(backupFilePath, cfg.getJack());
		efaBackup.setCharset("UTF-8");
		// rebuild meta data
		updateMeta();
		// updateMeta runs first so the timestamp and record counts reflect the current rows.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<EfaBackup>");
		meta.appendBranch(sb, 1, true);
		sb.append("\n</EfaBackup>");
		int indexMeta = efaBackup.getIndexFor("backup.meta");
		efaBackup.putContent(indexMeta, sb.toString());
		
		for (String tableName : tableReference.keySet()) {
			EfaTable efaTable = tableReference.get(tableName);
			int indexTable = efaBackup.getIndexFor(filenames.get(tableName));
			efaBackup.putContent(indexTable, efaTable.getXML());
		}
		efaBackup.store(false);		
	}

	/**
	 * @param tableName the name of the table to get
	 * @return a string with the Csv information
	 */
	public String getCsvTable(String tableName) {
		if (tableReference == null)
			return null;
		EfaTable tableToImport = tableReference.get(tableName);
		if (tableToImport == null)
			return null;
		else 
			return tableToImport.getCsv();
	}

	/**
	 * @param tableName the name of the table to get statistics from
	 * @param mode the level of detail requested.
	 * @return a string with some statistical information on the list
	 */
	public String getStatistics(String tableName, int mode) {
		// tableReference must be set, by importBackup or addCsvTable; unlike getCsvTable this does
		// not test for null.
		EfaTable tableToImport = tableReference.get(tableName);
		if (tableToImport == null)
			return null;
		else 
			return tableToImport.getStatistics(mode);
	}

	/**
	 * default constructor. Afterwards an arbitrary number of Csv tables can
	 * be added using the addCsvTable
	 */
	EfaLogbook(CfgHandle cfg) {
		this.cfg = cfg;
		// guids collects the Ids of every table read afterwards, across all tables.
		guids = new HashMap<String, String>();
		initTableDefinitions();
	}

	@Override
	public CfgHandle getCfg() {
		return cfg;
	}

	@Override
	public boolean updateItem(ArrayList<CfgHandle> updated) {
		// Always reports that nothing changed.
		return false;
	}
	
	/**
	 * This class is a table derived from a single Xml Efa file or a csv table.
	 * This class also supports the methods getStatistics() which dislays some
	 * data about the table.
	 */
	private class EfaTable {
		/**
		 * header information
		 */
		XmlTag header; 
		String name;
		String type;
		String FileName;
		String Description;
		/**
		 * The default table definition
		 */
		final ColDefinition[] defaultColDefinition;
		/**
		 * The definitions of table's columns as they appear in the header
		 */
		HashMap<String, ColDefinition> colDefinitions;
		/**
		 * A list with messages of data import problems
		 */
		StringBuilder importResult = new StringBuilder();
		/**
		 * the column number of the mandatory Id-field which always is 'Id' 
		 */
		int colID;
		/**
		 * the column number of the mandatory ValidFrom-field which always is 'ValidFrom' 
		 */
		int colValidFrom;
		/**
		 * the column number of the mandatory InvalidFrom-field which always is 'InvalidFrom' 
		 */
		int colInvalidFrom;
		/**
		 * the column number of the rolfid field
		 */
		int colRolfID;
		/**
		 * a flag whether this table is a logbook
		 */
		boolean isLogbook;
		/**
		 * a flag whether this table is a persons table
		 */
		boolean isPersons;
		/**
		 * a collecting array for all column numbers of crew and cox information 
		 */
		ArrayList<Integer> colsCrew = new ArrayList<Integer>();
		/**
		 * a collecting array for all column indices of crew and cox information 
		 */
		ArrayList<String> colsCrewIndices = new ArrayList<String>();
		/**
		 * The data element, containing all actual data as DOM tree
		 */
		XmlTag data;
		/**
		 * map of the column headers, reflecting the order in the data
		 */
		HashMap<String, Integer> colHeaders = new HashMap<String, Integer>();
		/**
		 * list of the sorted column headers 
		 */
		ArrayList<String> colHeadersSorted = new ArrayList<String>();
		/**
		 * the number of rows of the table
		 */
		int tHeight;
		/**
		 * the number of columns of the table
		 */
		int tWidth;
		/**
		 * a collecting array for all row contents 
		 */
		ArrayList<String[]> rows = new ArrayList<String[]>();
		/**
		 * a collecting array for all row contents in linearized form
		 */
		ArrayList<String[]> llrows = new ArrayList<String[]>();
		/**
		 * the average entry length in a column
		 */
		int[] avgEntryLength;
		/**
		 * whether the entry is an integer, exception being the empty entries
		 */
		boolean[] isInteger;
		/**
		 * whether the entry is a date, exception being the empty entries
		 */
		boolean[] isDate;
		/**
		 * whether the content of the column is a Guid (Id-field only) - exception
		 * being the empty entries
		 */
		boolean[] isGuid;

		/**
		 * make column definitions accessible by their name
		 */
		private void prepareTable(ArrayList<String> headers) {
			// Part 1: Arrange Table definitions
			if (defaultColDefinition != null) {
				// Builds the column indices for the row arrays. colHeaders gives the storage
				// index: header columns first in the given order, then the default columns missing
				// from the headers. colHeadersSorted only decides the output order. This must run
				// before any row is added, because it sizes the per-column arrays.
				colDefinitions = new HashMap<String, ColDefinition>();
				for (ColDefinition cd : defaultColDefinition) {
					colDefinitions.put(cd.name, cd);
				}
			} else {
				colDefinitions = new HashMap<String, ColDefinition>();
			}
			
			// Part 2: Arrange Columns
			int i = 0;
			// -1 keeps addEntry from recording GUIDs when there is no Id column. colValidFrom,
			// colInvalidFrom and colRolfID stay 0 if their column is absent.
			colID = -1;
			
			for (String h : headers) {
				colHeadersSorted.add(h);
				colHeaders.put(h, i);
				if (h.equalsIgnoreCase("rolfid"))
					colRolfID = i;
				if (h.equalsIgnoreCase("id")) 
					colID = i;
				if (h.equalsIgnoreCase("validfrom")) 
					colValidFrom = i;
				if (h.equalsIgnoreCase("invalidfrom")) 
					colInvalidFrom = i;
				i++;
				
				// add any column to the colDefinitions, which is not defined
				// but not if a definition can already be found
				boolean matched = false;
				if (defaultColDefinition != null) {
					for (ColDefinition cd : defaultColDefinition) {
						if (cd.name.equalsIgnoreCase(h)) {
							matched = true;
						}
					}				
				} 
				// Header columns without a default get varchar(256) DEFAULT NULL, the same text
				// getCsvDefinitions writes for them.
				if (!matched) colDefinitions.put(h, new ColDefinition(h, "varchar(256)", "DEFAULT", "NULL"));
			}

			// append the default columns which are missing in the headers
			if (defaultColDefinition != null) {
				for (ColDefinition cd : defaultColDefinition) {
					boolean matched = false;
					for (String h : headers) {
						if (cd.name.equalsIgnoreCase(h)) {	matched = true;	}
					}
					if (!matched) {
						colHeadersSorted.add(cd.name);
						colHeaders.put(cd.name, i);
						i++;
					}
				}
			}
			
			// finalize the table structure and collect the crew columns for
			// the linearization, in which each crew members name or Id is put
			// into a separate row.
			colHeadersSorted.sort(Comparator.naturalOrder());
			// naturalOrder is case-sensitive, so capitalized names sort before lower-case ones
			// like "rolfcrew".
			tWidth = colHeadersSorted.size();
			// Only logbooks collect crew columns. The prefixes are case-sensitive and match both
			// the Id and the Name columns.
			if (isLogbook) {
				for (String h : colHeaders.keySet()) {
					if (h.startsWith("Cox") || h.startsWith("Crew")) {
						colsCrew.add(colHeaders.get(h));
						if (h.startsWith("Cox")) { // Cox 
							colsCrewIndices.add("0");
						} else {
							// For example, "Crew3Name" gives "3", while the cox gets "0".
							colsCrewIndices.add(h.substring(4).replaceAll("\\D.*", ""));
						}
					}
				}
			}
			avgEntryLength = new int[tWidth];
			isInteger = new boolean[tWidth];
			isDate = new boolean[tWidth];
			isGuid = new boolean[tWidth];
			// Flags start true and are only ANDed in addEntry. A column stays flagged while every
			// non-empty entry matches, and an all-empty column stays true.
			for (int c = 0; c < tWidth; c++) {
				avgEntryLength[c] = 0;
				isInteger[c] = true;
				isDate[c] = true;
				isGuid[c] = true;
			}
		}
		
		/**
		 * Build this table from the Xml efa entry
		 * 
		 * @param xmlStr the string representation of XML data
		 */
		EfaTable(String xmlStr) {
			// Reads one efa XML file with "header" and "data" below the root. If either appears
			// twice, the later one replaces the earlier.
			XmlTag tableXMLrootTag = new XmlTag(xmlStr, new String[0], false);
			for (Pedigree l1tag : tableXMLrootTag.getChildren()) {
				if (((XmlTag) l1tag).tagID().equalsIgnoreCase("header")) {
					header = (XmlTag) l1tag;
				} else if (((XmlTag) l1tag).tagID().equalsIgnoreCase("data")) {
					data = (XmlTag) l1tag;
				}
			}
			
			// Part 1: Table Meta Data
			// ======= ===============
			// decode the table name and type
			if (header != null) {
				for (Pedigree l1tag : header.getChildren()) {
					if (((XmlTag) l1tag).tagID().equalsIgnoreCase("name")) {
						name = ((XmlTag) l1tag).getOpenTagText();
					} else if (((XmlTag) l1tag).tagID().equalsIgnoreCase("type")) {
						type = ((XmlTag) l1tag).getOpenTagText();
						isLogbook = type.equalsIgnoreCase("efa2logbook");
						isPersons = type.equalsIgnoreCase("efa2persons");
					}
				}
			}
			// With no header or an unknown type this is null, and every column gets the generic
			// definition.
			defaultColDefinition = table_defs.get(type);
			
			// Part 2: Table Header
			// ======= ============
			// get all header items and add them to the list.
			if (data != null) {
				HashMap<String, Integer> layout = data.listBranchTagIDs();
				ArrayList<String> headers = new ArrayList<String>();
				for (String l : layout.keySet()) {
					String[] tagHierarchy = l.split("\\.");
					// Only direct children of "record" become columns; the key "record.Name" gives
					// "Name".
					if (tagHierarchy.length == 2 && tagHierarchy[0].equalsIgnoreCase("record")) {
						headers.add(tagHierarchy[1]);
					}
				}		
				// Without a data element prepareTable is skipped, tWidth stays 0 and no records
				// are read.
				prepareTable(headers);
			}

			// Part 3: Data Records 
			// ======= ============
			Vector<XmlTag> tableElements = (data != null) ? data.getBranchTags() : new Vector<XmlTag>();
			// Lower-casing with Locale.US keeps the match independent of the default locale.
			tableElements.stream().filter(t -> t.tagID().toLowerCase(Locale.US).contains("record")).forEach(this::addEntry);
			
			// have Height Width and stats
			tHeight = rows.size();
			for (int c = 0; c < tWidth; c++) {
				// Until here avgEntryLength holds the summed lengths from addEntry. The arithmetic
				// is integer: a sum of 25 over 4 rows gives 10*25/4 = 62, then 62/10 = 6.
				if (tHeight == 0) avgEntryLength[c] = 0;
				else avgEntryLength[c] = (Math.round(10*avgEntryLength[c]/tHeight))/10;
			}
		}

		
		/**
		 * Build this table from a Csv String. The first row is the header. For
		 * each csv value, the value is checked against its column definition.
		 * 
		 * @param csv the csv string to convert. The first row must contain the
		 *            column names. Values are separated by ';'.
		 */
		EfaTable(String type, String csv) {
			// The type is given by the caller, not read from the data. header stays null, so
			// getXML cannot serve these tables.
			this.type = type;
			isLogbook = type.equalsIgnoreCase("efa2logbook");
			isPersons = type.equalsIgnoreCase("efa2persons");
			defaultColDefinition = table_defs.get(type);
			
			// split table in rows
			String[] csvRows = csv.split("\n");
			ArrayList<String> headers = new ArrayList<String>();
			if (csvRows.length > 0) {
				// split first row to get the table headers
				headers = new ArrayList<String>();
				// Quoting is not interpreted: the text is split on every ';' and every line break.
				Collections.addAll(headers, csvRows[0].split(";"));
				// physical header storing and table structure
				prepareTable(headers);
			}
			
			// populate the data part. Check validity of content
			for (int r = 1; r < csvRows.length; r++) {
				String[] row = csvRows[r].split(";");
				int c = 0;
				for (String v : row) {
					// CSV column c maps to storage index c because prepareTable numbers the header
					// columns first, in file order. Values beyond the header are not checked.
					ColDefinition cd = (c < headers.size()) ? colDefinitions.get(headers.get(c)) : null;
					if (cd != null && !cd.checkValue(v)) {
						importResult.append("Value '").append(v).append("' does not match")
								.append(" the column ").append("definition: ").append(cd.getDefinitionCsv()).append("\n");
					}
					c++;
				}
				// the row is accepted, the contents might not. Store results
				// for feedback. The row gets the table width, so the default
				// columns the csv lacks stay empty.
				rows.add(Arrays.copyOf(csvRows[r].split(";"), tWidth));
			}
			tHeight = rows.size();
			for (int c = 0; c < tWidth; c++) {
				// -1 marks that no lengths are collected for CSV tables.
				avgEntryLength[c] = -1; // no info available
			}
		}

		/**
		 * Convert the table back into XML format as it is used for the XML backup
		 * @return the XML string of the table
		 */
		String getXML() {
			// header is only set by the XML constructor. Only non-empty values are written, in
			// sorted column order.
			StringBuilder xmlStr = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<efa>");
			header.appendBranch(xmlStr, 1, true);
			xmlStr.append("  <data>\n");
			for (String[] row : rows) {
				xmlStr.append("    <record>\n");
				for (String h : colHeadersSorted) {
					int c = colHeaders.get(h);
					if (row[c] != null && !row[c].isEmpty())
						xmlStr.append("      <").append(h).append(">").append(row[c]).append("</").append(h).append(">\n");
				}
				xmlStr.append("    </record>\n");				
			}
			xmlStr.append("  </data>\n");
			xmlStr.append("</efa>");
			return xmlStr.toString();
		}
		
		/*
		 * Rotate the crew by 30 positions. Store the original persons Id or name in the
		 * last place of the linearized (ll) row. Put the previous owner's member Id or
		 * guest name in the respective row position
		 */
		void shiftMembers() {
			// Needs the linear rows from createLinearLogbook: slot tWidth holds the member, and
			// slots tWidth+1 and tWidth+2 hold the source row and the crew position. Crew1Id must
			// be a header, otherwise unboxing the missing map value throws. Crew1Id serves as a
			// scratch slot. It was blanked in every linear row, so writing into it loses nothing.
			int colCrew1 = colHeaders.get("Crew1Id");
			for (int i = 0; i < llrows.size(); i++) {
				String memberToShift = llrows.get(i)[tWidth];
				// With 100 linear rows, the member of row 75 goes to row 5 and that of row 0 goes
				// to row 30. When the row count divides 30 (e.g. 10 or 30 rows), the shift is one
				// row instead, so members do not land back on their own row.
				int targetRowPosition = (i + (30 % llrows.size() == 0 ? 1 : 30)) % llrows.size();
				// Anything not shaped like a GUID counts as a typed-in name and is replaced by
				// "Guest #" plus the source index, so no name text survives. GUIDs are only moved.
				if (!isGUID(memberToShift))
					memberToShift = "Guest #" + i;
				llrows.get(targetRowPosition)[colCrew1] = memberToShift;
			}
			// move the shifted members to the member field and remove the crew
			// entries before reassembly to normal logbook.
			for (String[] llrow : llrows) {
				// This runs in a separate pass because writing slot tWidth inside the first loop
				// would overwrite members that later iterations still have to read.
				llrow[tWidth] = llrow [colCrew1];
				llrow[colCrew1] = "";
			}
		}

		/**
		 * Add row from a record to the table: Sort the columns, create the crew list entry, do the
		 * input quality validation
		 * 
		 * @param record the XmlTag with the record to add
		 */
		void addEntry(XmlTag record) {
			String[] row = new String[tWidth];
			String rolfCrew = "";
			
			for (Pedigree data : record.getChildren()) {
				XmlTag dataField = (XmlTag) data;
				String entry = dataField.getOpenTagText();
				// Every child tag of a record was collected as a "record.X" header, so the lookup
				// finds a column.
				int col = colHeaders.get(dataField.tagID());

				isGuid[col] = isGuid[col] && (entry.isEmpty() || isGUID(entry));
				isInteger[col] = isInteger[col] && (entry.isEmpty() || entry.matches("-?\\d+"));
				isDate[col] = isDate[col] && (entry.isEmpty() || isDate(entry));
				avgEntryLength[col] += entry.length();

				if (col == colID) {
					// Stores where this GUID was found: the table name, ".", then the index this
					// row gets once added below, e.g. index 12 for the thirteenth record. A GUID
					// seen again overwrites the earlier location.
					guids.put(entry, name + "." + rows.size());
				} 
				
				if (isLogbook && (dataField.tagID().toLowerCase().startsWith("cox")
						|| dataField.tagID().toLowerCase().startsWith("crew"))) {
					// Collects every cox and crew field, empty ones included, in record order. Cox
					// "A" followed by Crew1Id "B" gives "A|B" once the trailing '|' is cut.
					rolfCrew += entry + "|";
				}
				
				ColDefinition cd = colDefinitions.get(dataField.tagID());
				// A failed check only adds a message; the value is still stored.
				if (!cd.checkValue(entry)) {
					importResult.append("Value '").append(entry).append("' does not match").append(" the column ")
							.append("definition: ").append(cd.getDefinitionCsv());
				}
				row[colHeaders.get(dataField.tagID())] = entry;
			}
			String rolfCrewName = "rolfcrew";
			if (isLogbook && rolfCrew.length() > 0) {
				// "rolfcrew" is among the efa2logbook defaults, so the column exists even when the
				// records lack it.
				row[colHeaders.get(rolfCrewName)] = rolfCrew.substring(0, rolfCrew.length() - 1);
			}
			rows.add(row);
		}
		
		/**
		 * Anonymize the table: shift the crew members and drop every second row
		 * for logbooks, replace names, birthdays and membership numbers for persons.
		 */
		void anonymize() {
			// dedicated, special solution for efa2logbook: disguise names
			if (isLogbook) {
				// The order is required: the linear rows must exist before shifting, and
				// reassembly reads the shifted member from slot tWidth.
				createLinearLogbook();
				shiftMembers();
				reassembleEfaLogbook();
				// remove every second row
				ArrayList<String[]> partOfRows = new ArrayList<String[]>();
				// Keeps rows 0, 2, 4, ... of the reassembled list, so 7 rows become 4.
				int r = 0;
				for (String[] row : rows) {
					if (r % 2 == 0)
						partOfRows.add(row);
					r++;
				}
				rows = partOfRows;
			}
			if (isPersons) {
				// These columns exist for every efa2persons table because prepareTable appends the
				// missing default columns. Their values can still be null for records lacking the
				// field.
				int colFirstname = colHeaders.get("FirstName");
				int colLastname = colHeaders.get("LastName");
				int colBirthday = colHeaders.get("Birthday");
				int colMembershipNo = colHeaders.get("MembershipNo");
				// Membership numbers are reassigned sequentially from 1000 in row order, unrelated
				// to the original numbers.
				int r = 1000;
				for (String[] row : rows) {
					// Names come from the Id: for "xxxxxxxx-aaaa-bbbb-..." the first name becomes
					// "V_aaaa" and the last name "N_bbbb". The Id needs at least three
					// dash-separated parts, else indexing the split result throws.
					row[colFirstname] = "V_" + row[colID].split("-")[1];
					row[colLastname] = "N_" + row[colID].split("-")[2];
					// Only the last four characters count as the year. The net shift is +3 because
					// Math.round(6.0) is 6, so "12.05.1980" becomes "1983". A non-numeric tail
					// throws NumberFormatException.
					if (row[colBirthday] != null && row[colBirthday].length() >= 4) {
						row[colBirthday] = "" + ((Integer.parseInt(row[colBirthday]
								.substring(row[colBirthday].length() - 4)) - 3 + Math.round(6.0)));
					} else {
						// Missing or shorter birthdays all get the same year.
						row[colBirthday] = "1996";
					}
					row[colMembershipNo] = "" + (r);
					r++;
				}
			}
		}

		/**
		 * reassemble a normal logbook data structure from the linearized data.
		 */
		void reassembleEfaLogbook() {
			rows = new ArrayList<String[]>();
			int rowPosition = -1;
			Integer colRolfCrew = colHeaders.get("rolfcrew");
			String[] row = null;
			for (String[] llrow : llrows) {
				// Linear rows arrive grouped by source row, because createLinearLogbook emits them
				// in row order. A change of the index in slot tWidth+1 therefore starts a new row.
				// The first linear row of each group supplies the non-crew columns, whose crew
				// columns were blanked.
				if (Integer.parseInt(llrow[tWidth+1]) != rowPosition) {
					if (row != null)
						rows.add(row);
					row = new String[tWidth];
					System.arraycopy(llrow, 0, row, 0, row.length);
					if (colRolfCrew != null)
						row[colRolfCrew] = null;
					rowPosition = Integer.parseInt(llrow[tWidth+1]);
				}
				String crewPos = llrow[tWidth+2];
				if (crewPos.equalsIgnoreCase("0")) {
					crewPos = "Cox";
				} else {
					crewPos = "Crew" + crewPos;
				}
				String member = llrow[tWidth];
				// The target column follows the member's shape: GUIDs go to CoxId or CrewNId,
				// other values to CoxName or CrewNName. Positions without such a column are
				// dropped.
				if (isGUID(member)) {
					crewPos = crewPos + "Id";
				} else {
					crewPos = crewPos + "Name";
				}
				Integer cr = colHeaders.get(crewPos);
				if (cr != null) {
					if (row != null) {
						row[cr] = member;
						if (colRolfCrew != null)
							row[colRolfCrew] = (row[colRolfCrew] == null) ? member : row[colRolfCrew] + "|" + member;
					}
				}
			}
			// Stores the last group, which the loop only adds on the next change of source row.
			if (row != null)
				rows.add(row);
		}		

		/**
		 * create the linearized logbook data helper structure. It repeats the row
		 * for every crew member. An additional field is appended in the array 
		 * which contains the crew position. The coxes get the crew position 0.
		 */
		void createLinearLogbook() {
			// Rebuilt from scratch on each call; it reads rows as they are at this moment.
			llrows = new ArrayList<String[]>();
			int r = 0;
			for (String[] row : rows) {
				int cc = 0;
				// colsCrew and colsCrewIndices are parallel lists. cc keeps them aligned and must
				// advance for empty entries too.
				for (int c : colsCrew) {
					// Empty positions produce no linear row, so a row without any crew or cox
					// entry is absent after reassembly.
					if (row[c] != null && !row[c].isEmpty()) {
						// Layout: slots 0..tWidth-1 copy the row, tWidth holds the member,
						// tWidth+1 the source row index and tWidth+2 the crew position ("0" for
						// the cox). All crew and cox columns are blanked, so reassembly refills
						// only the one position.
						String[] llrow = new String[tWidth+3];
						System.arraycopy(row, 0, llrow, 0, row.length);
						String member = llrow[c];
						llrow[tWidth] = member;
						llrow[tWidth+1] = Integer.toString(r);
						llrow[tWidth+2] = colsCrewIndices.get(cc);
						for (int d : colsCrew) {
							llrow[d] = "";
						}
						llrows.add(llrow);
					}
					cc++;
				}
				r++;
			}
		}
		
		/**
		 * @return the basic statistiuc of this table with one or two lines
		 */
		String getStatistics(int mode) {
			// Mode 0 gives one line. Any other mode gives the name line plus column and row
			// counts. Mode 1 adds the column list and an ADDED COLUMN line for each column outside
			// the defaults. Mode 2 or more lists average lengths in hash order instead.
			StringBuilder sb = new StringBuilder();
			if (mode == 0) {
				sb.append("Name: ").append(name)
				  .append(", type: ").append(type)
				  .append(", rows: ").append(rows.size())
				  .append("\n");				
			} else {
				sb.append("Name: ").append(name)
				  .append(", type: ").append(type)
				  .append("\n")
				  .append("Columns: ").append(tWidth)
				  .append(", rows: ").append(rows.size())
				  .append("\n");
			}
			if (mode >= 2) {
				for (String key : colHeaders.keySet()) {
					int col = colHeaders.get(key);
					sb.append("  ").append(key)
					  .append(": avg length = ").append(avgEntryLength[col])
					  .append("\n");
				}				
			} else if (mode >= 1) {
				for (String h : colHeadersSorted) {
					sb.append(h).append(", ");
				}
				sb.append("\n");
				for (String h : colHeadersSorted) {
					boolean matched = false;
					if (defaultColDefinition != null) {
						for (ColDefinition cd : defaultColDefinition) {
							if (h.equalsIgnoreCase(cd.name)) {
								matched = true;
							}
						}				
					} 
					if (!matched) sb.append("  ADDED COLUMN: ").append(h).append("\n");			
				}
			}
			return sb.toString();
		}

		/**
		 * Get the row with the index row as a HashMap<<String,String>
		 * 
		 * @param rowPosition the row index to fetch
		 * @return the values row array as associative array
		 */
		HashMap<String, String> getEntry(int rowPosition) {
			HashMap<String, String> rowAsAssociativeArray = new HashMap<String, String>();
			// An index outside 0..size-1 throws. null comes back only for a stored null row.
			String[] row = rows.get(rowPosition);
			if (row == null)
				return null;
			for (String h : colHeadersSorted) {
				rowAsAssociativeArray.put(h, row[colHeaders.get(h)]);
			}
			return rowAsAssociativeArray;
		}

		/**
		 * format the string in a csv compliant way, enclose in " and masng " as ""
		 * 
		 * @param toFormat the string to format
		 * @return the formated string
		 */
		private String formatCsv(String toFormat) {
			// Values without a line break, ';' or '"' are returned unchanged. x"y becomes "x""y"
			// including the outer quotes. getCsvData filters null before calling.
			if (!toFormat.contains("\n") &&  !toFormat.contains(";") &&  !toFormat.contains("\"") ) {
				return toFormat;
			} else {
				return "\"" + toFormat.replace("\"", "\"\"") + "\"";
			}
		}
		
		String getCsvHeader() {
			StringBuilder cols = new StringBuilder();
			for (String h : colHeadersSorted) {
				cols.append(formatCsv(h)).append(";");
			}
			// Cutting the last ';' needs at least one column, and getCsv guarantees two.
			return cols.substring(0, cols.length()-1) + "\n";					
		}

		/**
		 * Create the row of SQL column definitions for the CSV export.
		 * 
		 * @return the string representation
		 */
		String getCsvDefinitions() {
			StringBuilder definitions = new StringBuilder();
			// Looks up the static defaults by type, case-insensitively. Columns without a default
			// get the definition prepareTable gave them.
			ColDefinition[] colDefinitions = table_defs.get(type);
			for (String h : colHeadersSorted) {
				boolean defFound = false;
				if (colDefinitions != null) {
					for (ColDefinition cd : colDefinitions) {
						if (cd.name.equalsIgnoreCase(h)) {
							definitions.append(cd.getDefinitionCsv()).append(";");
							defFound = true;
						}
					}				
				}
				if (!defFound) {
					definitions.append("varchar(256) DEFAULT NULL;");
				}
			}
			return definitions.substring(0, definitions.length()-1) + "\n";					
		}
		
		/**
		 * Get the given row as a csv line
		 * 
		 * @param row the row values to format
		 * @return the csv line of the row values
		 */
		String getCsvData(String[] row) {
			if (row == null)
				return null;
			StringBuilder vals = new StringBuilder();
			for (String h : colHeadersSorted) {
				if (row[colHeaders.get(h)] == null) {
					vals.append(";");
				} else {
					vals.append(formatCsv(row[colHeaders.get(h)])).append(";");
				}
			}
			// Only reached when there are no columns.
			if (vals.length() == 0) return "";
			return vals.substring(0, vals.length()-1) + "\n";					
		}

		/**
		 * Get the full table as csv: header, column definitions and all rows
		 * 
		 * @return the csv string, empty if less than two columns
		 */
		String getCsv() {
			// Output is a header line, a definitions line, then one line per row. Fewer than two
			// columns yield an empty string, which also protects the substring calls.
			if (colHeadersSorted.size() < 2) return "";
			StringBuilder sb = new StringBuilder();
			sb.append(getCsvHeader());
			sb.append(getCsvDefinitions());
			for (String[] row : rows) {
				sb.append(getCsvData(row));
			}
			return sb.toString();
		}
	}	
}
