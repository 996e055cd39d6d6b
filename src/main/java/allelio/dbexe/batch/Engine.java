/*
 * Runs the periodic batch thread that maintains the message data table and watches the sender and
 * receiver threads. startEngine builds a port monitor, a database handler and a logger, refuses to
 * start if the monitor port is already taken, and otherwise starts the singleton thread. Each loop
 * pass connects and resets due reserved rows. It then times out rows still waiting for a delivery
 * report, flags finished rows and archives them into per-kind log tables. Every few passes it
 * restarts dead sender or receiver engines with an alert SMS, then it disconnects and sleeps. The
 * inner DBHandler supplies the SQL and builds the JDBC connection for the configured database
 * type.
 */
package allelio.dbexe.batch;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.api.sms.SureSMSAPI;
import com.allelio.net.SendReport;
import com.allelio.net.sms.SureSMSDeliveryReport;

import java.io.IOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import allelio.dbexe.common.Common;
import allelio.dbexe.common.Configure;
import allelio.dbexe.common.EngineType;
import allelio.dbexe.common.LoggerManager;
import allelio.dbexe.common.SURELogger;
import allelio.dbexe.common.SUREMonitor;

public class Engine extends Thread 
{
	/**
	 * Single shared instance; close() clears it, so a later getInstance call builds a new one.
	 */
	private static Engine mEngine = null;
	private SUREMonitor m_monitor = null;
	private DBHandler 	m_db      = null;
	private SURELogger 	m_log     = null;
	
	/**
	 * The loop keeps running while this is true; init sets it, and close clears it before
	 * interrupting the thread.
	 */
	private boolean m_life = false;
	
	private Engine() {}
	
	/**
	 * Get Instance BatchEngine
	 */
	public static Engine getInstance()
	{
		if (mEngine==null)
		{
			mEngine = new Engine();
		}
		return mEngine;
	}
	
	private void init() throws IOException
	{
		this.m_monitor = new SUREMonitor(Configure.BATCH_PORT);
		this.m_db      = new DBHandler();
		m_life = true;
		
		// The logger has to exist before startEngine checks the port, because the already-running
		// warning is written through it.
		m_log = new LoggerManager.Builder(EngineType.BATCH)
			.setPath(Configure.BATCH_LOG_DIR)
			.setLogPrintType(LoggerManager.LogPrintType.by(
					Configure.BATCH_LOG_FLAG, 
					Configure.BATCH_PRINT_FLAG))
			.build();
	}
	
	private void setLife(boolean flag)
	{
		this.m_life  = flag;
	}

	/**
	 * Start BatchEngine
	 */
	public void startEngine() throws IOException
	{
		init();
		
		try
		{
			// A SocketException here is taken to mean another batch engine already holds
			// Configure.BATCH_PORT, and the thread is then not started.
			m_monitor.monitoring(); // == check already-run monitor
		}
		catch (SocketException se)
		{
			m_log.warning(
					new StringBuilder()
					.append("ENGINE START FAIL...!")
					.append(" (Batch Engine is already activated.)")
					.append(" : : :")
					.append(" Port="   ).append(Configure.BATCH_PORT)
					.toString());
			return;
		}
		// When called through getInstance(), mEngine is this same instance, so this runs run() on
		// the new thread.
		mEngine.start();
	}
	
	/**
	 * Close BatchEngine
	 */
	public void close()
	{
		// An engine that never started (init never ran) has nothing to release.
		if (mEngine==null || m_log==null) return;
		
		// Clearing the flag stops the loop at its next check, and the interrupt wakes it from a
		// sleep; join waits for run() to finish before finish() releases the handler, monitor and
		// logger.
		mEngine.setLife(false);
		try { mEngine.interrupt(); } catch (Exception ignore) {}
		try { mEngine.join();      } catch (Exception ignore) {}
		mEngine = null;
		
		finish();
	}
	
	private void finish()
	{
		m_db.close();
		m_monitor.close();
		m_log.close();
	}
	
	@Override
	public void run() 
	{
		int monitorCnt = 0;
		
		m_log.system("ENGINE START...!");
		
		// Delivery reports from this API object are ignored; it is used only to send the alerts in
		// sendAlertSms.
		SureSMSAPI smsApi = new SureSMSAPI() 
		{
			@Override
			public void report(SureSMSDeliveryReport dr) {}
		};
		
		SendReport smsSendReport = null;
		
		while (!Thread.interrupted() && m_life) 
		{
			try
			{
				// A fresh connection is opened on each pass and closed either at the end of the
				// pass or in the catch block.
				m_db.connect();
				
				// Fixed-width yyyyMMddHHmmss strings sort in time order, and the REQTIME and
				// SENTTIME range checks depend on that because both bounds are bound with
				// setString; the offsets 86400 and 259200 give the one-day and three-day cutoffs.
				String nowTime = Common.getNowTime("yyyyMMddHHmmss");
				
				// Update Reserved Data
				int updateReservedCnt = 
						m_db.updateReserved(
								Common.getAddTime(nowTime, -86400), 
								nowTime);
				
				if (updateReservedCnt > 0)
				{
					// logging...
					m_log.info(
							new StringBuilder()
							.append("RESERVED UPDATE SUCCESS")
							.append(" : : :")
							.append(" COUNT=")
							.append(updateReservedCnt)
							.toString());
				}
				
				// Update Non-DR Data
				int updateNonDRCnt = 
						m_db.updateNonDR(
								Common.getAddTime(nowTime, -259200));
				
				if (updateNonDRCnt > 0)
				{
					m_log.info(
							new StringBuilder()
							.append("NON-DR UPDATE SUCCESS")
							.append(" : : :")
							.append(" COUNT=")
							.append(updateNonDRCnt)
							.toString());
				}
				
				// Update Completed Data
				int updateCompleteCnt = m_db.updateComplete();
				
				// Because updateNonDR runs first, rows it just set to '6' are flagged here in the
				// same pass, while rows reset to '0' by updateReserved stay excluded.
				if (updateCompleteCnt > 0)
				{
					m_log.info(
							new StringBuilder()
							.append("COMPLETED DATA UPDATE SUCCESS")
							.append(" : : :")
							.append(" COUNT=")
							.append(updateCompleteCnt)
							.toString());
				}
				
				// Move Completed Data
				for (int i=1; i<=3; i++)
				{
					// Index 1, 2 and 3 select the SMS, MMS and international log table, with kind
					// S, M and I.
					String logTable = "";
					String kind     = "";
					if (Configure.ACTIVE_EXE.contains(Integer.toString(i)))
					{
						if(i==1)
						{
							logTable = Configure.SMS_LOG_TABLE;
							kind     = "S";
						}
						else if(i==2)
						{
							logTable = Configure.MMS_LOG_TABLE;
							kind     = "M";
						}
						else if(i==3)
						{
							logTable = Configure.INTL_LOG_TABLE;
							kind     = "I";
						}
						
						// If the log table were the data table itself, the copy would insert rows
						// into the same table and the delete would then remove both copies, so
						// archiving is skipped.
						if(!logTable.trim().equals(Configure.DB_DATA_TABLE.trim()))
						{
							int moveCnt = m_db.moveComplete(logTable, kind);
							if (moveCnt > 0)
							{
								m_log.info(
										new StringBuilder()
										.append("COMPLETED DATA COPY TO LOG_TABLE")
										.append(" : : :")
										.append(" COUNT=").append(moveCnt)
										.append(", KIND=").append(kind)
										.toString());
								
								// Deletion runs only after a positive copy count and uses the same
								// BATCHFLAG=1 and KIND filter as the copy; a count mismatch is
								// logged as a warning, and nothing is rolled back.
								int deleteCnt = m_db.deleteComplete(kind);
								
								m_log.info(
										new StringBuilder()
										.append("COMPLETED DATA DELETE FROM DATA_TABLE")
										.append(" : : :")
										.append(" COUNT=").append(deleteCnt)
										.append(", KIND=").append(kind)
										.toString());
								if(moveCnt == deleteCnt)
									m_log.info("MOVE COMPLETED DATA FROM DATA_TABLE" +
											  " TO LOG_TABLE IS PERFECTLY SUCCESS");
								else
									m_log.warning(
											new StringBuilder()
											.append("MOVE DATA CNT ")
											.append(" DIFFERENT DELETE DATA CNT")
											.append(" : : :")
											.append(" MOVE COUNT=").append(moveCnt)
											.append(", DELETE COUNT=").append(deleteCnt)
											.append(", KIND=").append(kind)
											.toString());
									
							}
						}
					}
				}
				
				// The watchdog runs when the counter reaches the configured cycle, then restarts
				// from zero. With MONITOR_SMS_CHECK_CYCLE set to 3, passes at counts 0, 1 and 2
				// only increment, so the check runs every fourth pass; a value of 0 checks on
				// every pass.
				if ( monitorCnt >= Configure.MONITOR_SMS_CHECK_CYCLE )
				{
					monitorCnt = 0;
					
					for (int i=1; i<=3; i++)
					{
						if (Configure.ACTIVE_EXE.contains(Integer.toString(i)))
						{
							if (i==1)
							{
								// A sender or receiver singleton whose thread is no longer alive
								// is restarted through its own startEngine, and only then is the
								// alert sent with the component's name.
								if ( allelio.dbexe.sender.sms.Engine.getInstance().isAlive() == false ) 
								{
									allelio.dbexe.sender.sms.Engine.getInstance().startEngine();
									sendAlertSms(smsSendReport, smsApi, "SMS Sender");
								}
								if ( allelio.dbexe.receiver.sms.Engine.getInstance().isAlive() == false ) 
								{
									allelio.dbexe.receiver.sms.Engine.getInstance().startEngine();
									sendAlertSms(smsSendReport, smsApi, "SMS Receiver");
								}
							}
							else if (i==2)
							{
								if ( allelio.dbexe.sender.mms.Engine.getInstance().isAlive() == false ) 
								{
									allelio.dbexe.sender.mms.Engine.getInstance().startEngine();
									sendAlertSms(smsSendReport, smsApi, "MMS Sender");
								}
								if ( allelio.dbexe.receiver.mms.Engine.getInstance().isAlive() == false ) 
								{
									allelio.dbexe.receiver.mms.Engine.getInstance().startEngine();
									sendAlertSms(smsSendReport, smsApi, "MMS Receiver");
								}
							}
							else if (i==3)
							{
								if ( allelio.dbexe.sender.intl.Engine.getInstance().isAlive() == false ) 
								{
									allelio.dbexe.sender.intl.Engine.getInstance().startEngine();
									sendAlertSms(smsSendReport, smsApi, "Intl Sender");
								}
								if ( allelio.dbexe.receiver.intl.Engine.getInstance().isAlive() == false ) 
								{
									allelio.dbexe.receiver.intl.Engine.getInstance().startEngine();
									sendAlertSms(smsSendReport, smsApi, "Intl Receiver");
								}
							}
						}
					}	
				}
				else
				{
					monitorCnt++;
				}
				
				// Close
				m_db.close();
				
				// Sleep
				Thread.sleep(Configure.BATCH_CYCLE_TERM * 10 * 1000);
			}
			catch (InterruptedException ie)
			{
				// An interrupt during the pass or during the sleep of BATCH_CYCLE_TERM * 10 * 1000
				// ms ends the loop; a term of 6, for example, sleeps 60000 ms, one minute.
				m_log.error(ie);
				break;
			}
			catch (Exception e) 
			{
				// Any other failure closes the connection so that the next pass reconnects, then
				// waits one second before retrying; an interrupt during that wait also ends the
				// loop.
				m_db.close();
				
				// logging...
				m_log.error(e);
				
				// sleep...
				try { Thread.sleep(1000); } catch (InterruptedException ignore) { break; }
			}
		}
		
		m_log.system("ENGINE STOP...!");
	}

	private void sendAlertSms(SendReport smsSendReport, SureSMSAPI smsApi, String senderOrReceiver) 
	{
		String msg = Configure.MONITOR_SMS_MESSAGE.replace("@name@", senderOrReceiver);
		
		// Each of the five numbers is used only if it is exactly 11 characters long and is split
		// 3/4/4, so "abcdefghijk" becomes "abc", "defg" and "hijk"; shorter, longer or empty
		// entries are skipped. Every alert carries the same MONITOR_SMS_REQPHONE parts and the
		// same message, whose @name@ placeholder is replaced with the component name.
		if ( Configure.MONITOR_SMS_CALLPHONE1.length() == 11 )
		{
			smsSendReport = 
                smsApi.sendMain(900425, Configure.MONITOR_SMS_USERCODE, Configure.DEPTCODE, "name", 
                		Configure.MONITOR_SMS_CALLPHONE1.substring(0,3), Configure.MONITOR_SMS_CALLPHONE1.substring(3,7),
                		Configure.MONITOR_SMS_CALLPHONE1.substring(7), "rname", Configure.MONITOR_SMS_REQPHONE1, 
                		Configure.MONITOR_SMS_REQPHONE2, Configure.MONITOR_SMS_REQPHONE3, msg, "00000000", "000000");
			
			m_log.warning( "ALERT SMS SENT TO : " + Configure.MONITOR_SMS_CALLPHONE1 + " SR : " + smsSendReport.getStatus() );
		}
		
		if ( Configure.MONITOR_SMS_CALLPHONE2.length() == 11 )
		{
			smsSendReport = 
                smsApi.sendMain(900425, Configure.MONITOR_SMS_USERCODE, Configure.DEPTCODE, "name", 
                		Configure.MONITOR_SMS_CALLPHONE2.substring(0,3), Configure.MONITOR_SMS_CALLPHONE2.substring(3,7),
                		Configure.MONITOR_SMS_CALLPHONE2.substring(7), "rname", Configure.MONITOR_SMS_REQPHONE1, 
                		Configure.MONITOR_SMS_REQPHONE2, Configure.MONITOR_SMS_REQPHONE3, msg, "00000000", "000000");
			
			m_log.warning( "ALERT SMS SENT TO : " + Configure.MONITOR_SMS_CALLPHONE2 + " SR : " + smsSendReport.getStatus() );
		}
		
		if ( Configure.MONITOR_SMS_CALLPHONE3.length() == 11 )
		{
			smsSendReport = 
                smsApi.sendMain(900425, Configure.MONITOR_SMS_USERCODE, Configure.DEPTCODE, "name", 
                		Configure.MONITOR_SMS_CALLPHONE3.substring(0,3), Configure.MONITOR_SMS_CALLPHONE3.substring(3,7),
                		Configure.MONITOR_SMS_CALLPHONE3.substring(7), "rname", Configure.MONITOR_SMS_REQPHONE1, 
                		Configure.MONITOR_SMS_REQPHONE2, Configure.MONITOR_SMS_REQPHONE3, msg, "00000000", "000000");
			
			m_log.warning( "ALERT SMS SENT TO : " + Configure.MONITOR_SMS_CALLPHONE3 + " SR : " + smsSendReport.getStatus() );
		}
		
		if ( Configure.MONITOR_SMS_CALLPHONE4.length() == 11 )
		{
			smsSendReport = 
                smsApi.sendMain(900425, Configure.MONITOR_SMS_USERCODE, Configure.DEPTCODE, "name", 
                		Configure.MONITOR_SMS_CALLPHONE4.substring(0,3), Configure.MONITOR_SMS_CALLPHONE4.substring(3,7),
                		Configure.MONITOR_SMS_CALLPHONE4.substring(7), "rname", Configure.MONITOR_SMS_REQPHONE1, 
                		Configure.MONITOR_SMS_REQPHONE2, Configure.MONITOR_SMS_REQPHONE3, msg, "00000000", "000000");
			
			m_log.warning( "ALERT SMS SENT TO : " + Configure.MONITOR_SMS_CALLPHONE4 + " SR : " + smsSendReport.getStatus() );
		}
		
		if ( Configure.MONITOR_SMS_CALLPHONE5.length() == 11 )
		{
			smsSendReport = 
                smsApi.sendMain(900425, Configure.MONITOR_SMS_USERCODE, Configure.DEPTCODE, "name", 
                		Configure.MONITOR_SMS_CALLPHONE5.substring(0,3), Configure.MONITOR_SMS_CALLPHONE5.substring(3,7),
                		Configure.MONITOR_SMS_CALLPHONE5.substring(7), "rname", Configure.MONITOR_SMS_REQPHONE1, 
                		Configure.MONITOR_SMS_REQPHONE2, Configure.MONITOR_SMS_REQPHONE3, msg, "00000000", "000000");
			
			m_log.warning( "ALERT SMS SENT TO : " + Configure.MONITOR_SMS_CALLPHONE5 + " SR : " + smsSendReport.getStatus() );
		}
	}

	/**
	 * Batch Database Manager
	 */
	class DBHandler extends BatchDBManager
	{
		/**
		 * Settings are copied from Configure when init creates the handler, so configuration
		 * changes made after that are not seen here.
		 */
		private final String host       = Configure.DB_HOST;
		private final String host_rac   = Configure.DB_HOST_RAC;
		private final String loadBalanceFlag= Configure.ORACLE_RAC_LB_FLAG;
		private final int    port       = Configure.DB_PORT;
		private final String dbname     = Configure.DB_DBNAME;
		private final String user       = Configure.DB_USER;
		private final String password   = Configure.DB_PASSWORD;
		private final String dataTable  = Configure.DB_DATA_TABLE;
		private final int    dbType     = Configure.DB_TYPE;
		
		@Override
		public int updateReserved(
				String minTime, 
				String nowTime)
						throws SQLException
		{
			PreparedStatement pstmt = getPstmtUpdateReserved();
			pstmt.setString(1, minTime); // 1-day ago
			pstmt.setString(2, nowTime); // now
			return updatePreparedStatement("Update Reserved", pstmt);
		}
		
		@Override
		public int updateNonDR(
				String minTime)
						throws SQLException
		{
			PreparedStatement pstmt = getPstmtUpdateNonDR();
			pstmt.setString(1, minTime); // 3-days ago
			return updatePreparedStatement("Update Non-DR", pstmt);
		}
		
		@Override
		public int updateComplete() 
				throws SQLException 
		{
			PreparedStatement pstmt = getPstmtUpdateComplete();
			return updatePreparedStatement("Update CompleteData", pstmt);
		}
		
		@Override
		public int moveComplete(
				String logTable, 
				String kind) 
						throws SQLException 
		{
			// Unlike the three updates, the move and delete statements are built as plain SQL
			// strings on each call, with the table names and kind joined into the text. The copy
			// takes every column of the data table, so the log table needs a matching column
			// layout.
			return update(new StringBuilder()
					.append("INSERT INTO ").append(logTable).append("  ") // two spaces before SELECT
					.append("SELECT * FROM ").append(dataTable)
					.append(" WHERE BATCHFLAG=1")
					.append(" AND KIND='").append(kind).append("'")
					.toString());
		}
		
		@Override
		public int deleteComplete(
				String kind) 
						throws SQLException 
		{
			return update(new StringBuilder()
					.append("DELETE FROM ").append(dataTable)
					.append(" WHERE BATCHFLAG=1")
					.append(" AND KIND='").append(kind).append("'")
					.toString());
		}
		@Override
		protected void initPstmtUpdateReserved() 
				throws SQLException 
		{
			// The REQTIME range is inclusive at both ends, so a reserved row due exactly now is
			// reset in this pass.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(
					new StringBuilder()
					.append("UPDATE ").append(dataTable)
					.append(" SET RESULT='0'")           // to-re-send
					.append(" WHERE RESULT='R'")         // is-reserved
					.append(" AND REQTIME >= ?")         // 1-day ago
					.append(" AND REQTIME <= ?")         // now
					.toString()
					);
			setPstmtUpdateReserved(pstmt);
		}
		
		@Override
		protected void initPstmtUpdateNonDR() 
				throws SQLException 
		{
			// The SENTTIME check is strict, so a row sent exactly at the cutoff waits for the next
			// pass.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(
					new StringBuilder()
					.append("UPDATE ").append(dataTable)
					.append(" SET RESULT='6'")         // Non-DR timeout
					.append(" WHERE RESULT='Y'")       // no DR
					.append(" AND SENTTIME < ?")       // 3 days ago
					.toString()
					);
			setPstmtUpdateNonDR(pstmt);
		}
		
		@Override
		protected void initPstmtUpdateComplete() 
				throws SQLException 
		{
			// Every result other than Y, 0, R and H counts as finished; a row whose RESULT is NULL
			// is not flagged, since NOT IN evaluates to unknown for NULL.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(
					new StringBuilder()
					.append("UPDATE ").append(dataTable)
					.append(" SET BATCHFLAG=1")        // BATCHFLAG=1 (completed)
					.append(" WHERE RESULT NOT IN ('Y', '0', 'R', 'H')")
					.toString()
					);
			setPstmtUpdateComplete(pstmt);
		}

		@Override
		protected void initConnection() 
				throws SQLException, 
				ClassNotFoundException, 
				AlreadyConnectedException
		{
			String uri = null;
			
			switch (this.dbType)
			{
			case 1: // MS-SQL
			{
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				uri = new StringBuilder()
				.append("jdbc:sqlserver://").append(this.host).append(":").append(this.port)
				.append(";databaseName=").append(this.dbname).toString();
				break;
			}
			case 2: // MY-SQL
			{
				Class.forName("com.mysql.jdbc.Driver");
				uri = new StringBuilder()
				.append("jdbc:mysql://").append(this.host).append(":").append(this.port)
				.append("/").append(this.dbname).toString();
				break;
			}
			case 3: // ORACLE
				Class.forName("oracle.jdbc.driver.OracleDriver");
				uri = new StringBuilder()
				.append("jdbc:oracle:thin:@").append(this.host).append(":").append(this.port)
				.append(":").append(this.dbname).toString();
				break;
			case 4: // Tibero
				Class.forName("com.tmax.tibero.jdbc.TbDriver");
				uri = String.format("jdbc:tibero:thin:@%s:%d:%s", 
						this.host, this.port, this.dbname);
				break;
			default:
				throw new UnsupportedOperationException(String.format(
					"Database type flag '%d' is not supported", this.dbType));
			}
		
            //Oracle RAC Enable : Y=use Oracle RAC Database server ,N=Not use only Oracle Database server
            if (this.dbType == 3 && Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y")) 
            {
            	// For type 3 with ORACLE_RAC_FLAG set to Y, the single-host URL is replaced by a
            	// connect descriptor. It lists DB_HOST and DB_HOST_RAC on the same port, with
            	// failover on and load balancing taken from ORACLE_RAC_LB_FLAG, and dbname serves
            	// as the service name instead of being appended after a colon.
            	Class.forName("oracle.jdbc.driver.OracleDriver");
            	uri = new StringBuilder()
            	.append("jdbc:oracle:thin:@")
            	.append("(DESCRIPTION=(FAIL_OVER=ON)")
            	.append("(LOAD_BALANCE=").append(this.loadBalanceFlag).append(")")
            	.append("(ADDRESS=(PROTOCOL=TCP)(HOST=").append(this.host).append(")(PORT=").append(this.port).append("))")
            	.append("(ADDRESS=(PROTOCOL=TCP)(HOST=").append(this.host_rac).append(")(PORT=").append(this.port).append("))")
            	.append("(CONNECT_DATA=(SERVICE_NAME=").append(this.dbname).append(")))")
            	.toString();
            }
			
			getDBConnection().connect(uri, this.user, this.password);
		}
	}
}
