/*
 * Polls a database table for MMS rows that are ready to send (RESULT='0' and KIND='M'), passes
 * each one to an MMS broker connection and writes the outcome back to the same row. Engine is a
 * single worker thread: startEngine runs init, then SUREMonitor.monitoring, and only then starts
 * run; close clears the life flag, interrupts and joins the thread, and only then releases
 * resources through finish. Each pass of run counts the ready rows and sleeps if there are none.
 * Otherwise it loads up to 50 rows, and for each one it reconnects, marks the row, authenticates,
 * sends, reads the send report and updates the row. The inner DBHandler builds the vendor-specific
 * SQL for DB_TYPE 1 to 4 and the single UPDATE that records every outcome.
 */
package allelio.dbexe.sender.mms;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.net.SendReport;
import com.allelio.net.mms.SureMMSConnection;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import allelio.dbexe.common.Common;
import allelio.dbexe.common.Configure;
import allelio.dbexe.common.EngineType;
import allelio.dbexe.common.LoggerManager;
import allelio.dbexe.common.MessagingServiceType;
import allelio.dbexe.common.SURELogger;
import allelio.dbexe.common.SUREMonitor;
import allelio.dbexe.common.decode.DecodeRSA;
import allelio.dbexe.common.decode.Decoder;
import allelio.dbexe.sender.SenderDBManager;

/**
 * MMS SENDER Engine.
 */
public class Engine extends Thread {

	/** Engine singleton. */
	private static Engine mEngine = null;

	/** command (type for login to MMS Broker). */
	private final String COMMAND = "B";

	/** type (type for login to MMS Broker). */
	private final String TYPE = "Q";

	/** MMS SENDER Monitor. */
	private SUREMonitor m_monitor = null;

	/** DB Handler. */
	private DBHandler m_db = null;

	/** MMS Client. */
	private SureMMSConnection m_mms = null;
	
	/** Decoder. */
	private Decoder decoder;

	/** Engine Logger. */
	private SURELogger m_log = null;

	/** Engine Life flag. */
	private boolean m_life = false;

	/**
	 * Constructor.
	 */
	private Engine() {
	}

	/**
	 * Get MMS Engine.
	 * 
	 * @return engine singleton
	 */
	public static Engine getInstance() {
		// The instance is created on the first call. close sets it back to null, and since a Java
		// Thread cannot be started twice, the next call then builds a new engine.
		if (mEngine == null) {
			mEngine = new Engine();
		}
		return mEngine;
	}

	/**
	 * Initialization all Database and Variables needed on the Engine. 
	 * 
	 * @throws IOException I/O Error occurred
	 */
	private void init() throws IOException {
		m_monitor = new SUREMonitor(Configure.MMS_PORT);
		m_db = new DBHandler();
		m_mms = new SureMMSConnection(COMMAND, TYPE);
		// The connection object is only built here; connect is not called until run handles each
		// packet.
		m_mms.setClientKey("JMD_3.9");
		
		// A null decoder means CALLPHONE values are sent exactly as they are read. A decoder is
		// built only when ENCODE_FLAG is on, ENCODE_TYPE is "1" and a key is configured.
		decoder = null;
		if (Configure.ENCODE_FLAG && Configure.ENCODE_TYPE.equals("1") && Configure.DECODE_KEY != null) {
			decoder = new DecodeRSA(Configure.DECODE_KEY);
		}
		
		// The logger is assigned last. close uses a null m_log to detect that init never
		// completed, so an exception in any earlier step of init leaves close with nothing to do.
		m_log = new LoggerManager.Builder()
				.setPath(Configure.MMS_LOG_DIR)
				.setEngineType(EngineType.SENDER)
				.setMessagingServiceType(MessagingServiceType.MMS)
				.setLogPrintType(LoggerManager.LogPrintType.by(Configure.MMS_LOG_FLAG, Configure.MMS_PRINT_FLAG))
				.build();
	}

	/**
	 * Release all Database and Variables needed on the Engine. 
	 */
	private void finish() {
		// Called only from close, after the worker thread has been joined, so run no longer
		// touches any of these objects.
		m_mms.close();
		m_db.close();
		m_monitor.close();
		m_log.close();
	}

	/**
	 * Set Engine Life flag.
	 * 
	 * @param flag life flag
	 * @see #m_life
	 */
	private void setLife(boolean flag) {
		// run tests this flag before each pass. Setting it to false stops the loop only after the
		// current pass ends, unless an interrupt ends it sooner.
		m_life = flag;
	}

	/**
	 * Returns Engine Life Flag.
	 * 
	 * @return life flag
	 * @see #m_life
	 */
	public final boolean getLife() {
		return m_life;
	}

	/**
	 * Start engine. I/O examine via monitoring.
	 * 
	 * @throws IOException I/O Error occurred
	 */
	public void startEngine() throws IOException {
		// init must run before monitoring, because the failure branch below logs through m_log.
		init();
		
		try {
			m_monitor.monitoring();
		}
		catch (SocketException se) {
			// A SocketException from monitoring is taken to mean another sender already holds
			// MMS_PORT. The thread is then never started, but the objects built by init stay in
			// place, and close can still release them because m_log is set.
			m_log.warning("SENDER START FAIL...! (MMS Sender is already activated.)"
					+ " : : : Port=" + Configure.MMS_PORT);
			
			return;
		}

		// The flag is set before start, so the loop condition in run is already true on its first
		// check.
		m_life = true;
		mEngine.start();
	}

	/**
	 * Close engine.
	 */
	public void close() {
		// An engine that never started (init never ran) has nothing to release.
		if (mEngine == null || m_log == null) {
			return;
		}

		// The order matters. Clearing the flag stops further passes, the interrupt cuts short a 5
		// s or 1 s sleep (run breaks on InterruptedException), and join waits for run to return
		// before finish closes what it uses.
		mEngine.setLife(false);

		try {
			mEngine.interrupt();
		}
		catch (Exception e) {
		}

		try {
			mEngine.join();
		}
		catch (Exception e) {
		}

		// finish works on this instance's own fields, so clearing the singleton first does not
		// affect the cleanup.
		mEngine = null;
		finish();
	}

	/**
	 * Engine Start.<br>
	 * Make a thread and Select DB(TABLE). Send Message to the broker if DB(TABLE) has records.<br>
	 * Repeat this.
	 * 
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		m_log.system("ENGINE START...!");

		// Thread.interrupted also clears the interrupt flag when it returns true, so the loop
		// exits on either an interrupt or a cleared life flag.
		while (!Thread.interrupted() && m_life) {
			try {
				ResultSet rs = null;
				String status = "";

				// Called at the start of every pass. The general catch below closes the DB handler
				// on any error, so the next pass opens it again here.
				m_db.connect();

				rs = m_db.selectReadyCount();
				// An empty result counts as 0 ready rows. cnt only chooses between sleeping and
				// sending and is logged; it does not limit how many rows are read.
				int cnt = (rs.next()) ? rs.getInt("CNT") : 0;
				rs.close();

				if (cnt < 1) {
					// With nothing ready, the engine waits 5 seconds before polling again. An
					// interrupt during this wait ends the loop through the InterruptedException
					// catch.
					Thread.sleep(5000);
				}
				else {
					m_log.info("DATA SELECTED : : : CNT=" + cnt);

					ArrayList<SendPacketData> queue = new ArrayList<SendPacketData>();

					// Every vendor query caps this at 50 rows, so with cnt=120 this pass sends at
					// most 50, and the rest stay RESULT='0' for later passes.
					rs = m_db.selectRecords();

					while (rs.next()) {
						// 수신번호 암호화 체크
						String callPhone = rs.getString("CALLPHONE");
						// Only when ENCODE_COLUMN contains "2" is CALLPHONE treated as encrypted.
						// With no decoder, or when it fails to decode, it is used as read.
						if (decoder != null && Configure.ENCODE_COLUMN.indexOf("2") > -1) {
							try {
								// When decoding throws, the error is only logged, and the raw
								// column value is kept and sent.
								callPhone = decoder.decode(callPhone);
							}
							catch (Exception e) {
								m_log.info(e.toString());
							}
						}
						
						try {
							// DEPTCODE comes from configuration, not from the row, so every packet
							// in a run carries the same department code. The packet also carries
							// the possibly decoded CALLPHONE.
							queue.add(new SendPacketData(rs.getInt("SEQNO"),
														 rs.getString("USERCODE"),
														 Configure.DEPTCODE,
														 rs.getString("REQNAME"),
														 callPhone,
														 rs.getString("REQPHONE"),
														 rs.getString("CALLNAME"),
														 rs.getString("SUBJECT"),
														 rs.getString("MSG"),
														 rs.getString("REQTIME"),
														 rs.getInt("FILECNT"),
														 rs.getString("FILEPATH1"),
														 rs.getString("FILEPATH2"),
														 rs.getString("FILEPATH3")));
						}
						catch (Exception e) {
							m_log.error(e);

							// Any failure while building the packet is logged as a SEQNO overflow.
							// The row is then marked N with ERRCODE 75 and left out of the queue.
							m_log.info("GET INT SEQNO OVERFLOW Seqno = "
									+ rs.getBigDecimal("SEQNO"));

							// The BigDecimal overload is used here so the key is matched at full
							// precision even when it does not fit in an int. Zero updated rows
							// throws an SQLException, which ends the whole pass in the general
							// catch.
							if (m_db.updateSR("N", Common
									.getNowTime("yyyyMMddHHmmss"), 75,
									rs.getBigDecimal("SEQNO")) < 1) {
								throw new SQLException(
										"GET INT SEQNO Overflow Update Error : : : SeqNo="
												+ rs.getBigDecimal("SEQNO")
												+ " : : : Result=" + "N"
												+ " : : : Status=" + 75);
							}
						}
					}

					// All rows are read and the result set is closed before any broker traffic
					// starts.
					rs.close();

					// Send message list.
					for (SendPacketData packet : queue) {
						// Each packet gets a fresh broker connection. The primary address is tried
						// first, and an IOException falls back to the secondary one. If the
						// secondary also fails, the IOException ends the pass, and the rows not
						// yet marked stay RESULT='0' for a later pass.
						m_mms.close();

						try {
							m_mms.connect(Configure.MMSDST_IP, Configure.MMSDST_PORT);
						}
						catch (IOException ioe) {
							m_mms.connect(Configure.MMSDST_SUB_IP, Configure.MMSDST_SUB_PORT);
						}

						// The row is marked Y with ERRCODE 0 before it is sent, which takes it out
						// of the RESULT='0' selection so a later pass cannot pick it up again.
						// Later steps overwrite this mark, except after an ackMsg timeout, which
						// leaves it in place.
						if (m_db.updateSR("Y", Common
								.getNowTime("yyyyMMddHHmmss"), 0, packet.getSeqNo()) < 1) {
							throw new SQLException(
									"MARK UPDATE FAIL : : : SeqNo="
											+ packet.getSeqNo() + " : : : Result="
											+ "Y" + " : : : Status=" + 0);
						}

						// auth message.
						try {
							// On an auth write failure the row becomes N with ERRCODE -1, and the
							// loop moves on. The connection is not closed here; the close at the
							// top of the next iteration handles it.
							m_mms.doAuth(packet.getUserCode(), packet
									.getDeptCode());
						}
						catch (IOException ioe) {
							if (m_db.updateSR("N", Common
									.getNowTime("yyyyMMddHHmmss"), -1,
									packet.getSeqNo()) < 1) {
								throw new SQLException(
										"ACK UPDATE FAIL : : : SeqNo="
												+ packet.getSeqNo()
												+ " : : : Result=" + "N"
												+ " : : : Status=" + -2);
							}
							
							continue;
						}

						try {
							// Reads the broker's answer to doAuth. Only the status "1" lets the
							// packet go on to sendMsg.
							status = m_mms.ackAuth();
						}
						catch (TimeoutException | IOException ioe) {
							// No auth answer in time, like a failed read, stores ERRCODE -1: the
							// message is not sent.
							m_log.error(ioe);

							if (m_db.updateSR("N", Common
									.getNowTime("yyyyMMddHHmmss"), -1,
									packet.getSeqNo()) < 1) {
								throw new SQLException(
										"AUTH ACK UPDATE FAIL : : : SeqNo="
												+ packet.getSeqNo()
												+ " : : : Result=" + "N"
												+ " : : : Status=" + -2);
							}
							
							continue;
						}

						// Any other auth status is stored like a failed auth read: N with ERRCODE
						// -1.
						if (!status.equals("1")) {
							if (m_db.updateSR("N", Common
									.getNowTime("yyyyMMddHHmmss"), -1,
									packet.getSeqNo()) < 1) {
								throw new SQLException(
										"AUTH ACK UPDATE FAIL : : : SeqNo="
												+ packet.getSeqNo()
												+ " : : : Result=" + "N"
												+ " : : : Status=" + -2);
							}

							continue;
						}

						// send message.
						try {
							// Both numbers are passed through Common.getPhoneFormat. The
							// attachment paths come from the LEFT JOIN and can be null when the
							// row has no contents record.
							m_mms.sendMsg(packet.getSeqNo(),
									packet.getUserCode(),
									packet.getDeptCode(),
									Common.getPhoneFormat(packet.getCallPhone()),
									Common.getPhoneFormat(packet.getReqPhone()),
									packet.getReqTime(),
									packet.getSubject(),
									packet.getMsg(),
									packet.getFilePath1(),
									packet.getFilePath2(),
									packet.getFilePath3());
						}
						catch (IOException ioe) {
							m_log.error(ioe);

							// A send failure is recorded as N with ERRCODE -2.
							if (m_db.updateSR("N", Common
									.getNowTime("yyyyMMddHHmmss"), -2,
									packet.getSeqNo()) < 1) {
								throw new SQLException(
										"ACK UPDATE FAIL : : : SeqNo="
												+ packet.getSeqNo()
												+ " : : : Result=" + "N"
												+ " : : : Status=" + -2);
							}
							
							continue;
						}

						m_log.info("SEND SUCCESS : : : SeqNo="
								+ packet.getSeqNo() + " : : : DstAddress="
								+ packet.getCallPhone()
								+ " : : : OrgAddress="
								+ packet.getReqPhone());

						SendReport sr = null;

						try {
							// A timeout waiting for the report is only logged, so the row keeps
							// the Y/0 mark it got before auth. An IOException instead stores N
							// with ERRCODE -3.
							sr = m_mms.ackMsg();
						}
						catch (TimeoutException te) {
							m_log.error(te);
							continue;
						}
						catch (IOException ioe) {
							m_log.error(ioe);

							if (m_db.updateSR("N", Common
									.getNowTime("yyyyMMddHHmmss"), -3,
									packet.getSeqNo()) < 1) {
								throw new SQLException(
										"ACK UPDATE FAIL : : : SeqNo="
												+ packet.getSeqNo()
												+ " : : : Result=" + "N"
												+ " : : : Status=" + -3);
							}
							
							continue;
						}

						m_log.info("RECEIVED SR SUCCESS : : : SeqNo="
								+ sr.getMember() + " : : : Status="
								+ sr.getStatus());

						// Only the report status "O" counts as delivered. ERRCODE stores the first
						// status character widened to int, so for "O" the stored value is 79 and
						// RESULT is Y.
						String result = (sr.getStatus().equals("O")) ? "Y" : "N";

						// The row is keyed by the packet's own SeqNo, not by sr.getMember, which
						// is only logged.
						if (m_db.updateSR(result, Common
								.getNowTime("yyyyMMddHHmmss"), sr
								.getStatus().charAt(0), packet.getSeqNo()) < 1) {
							throw new SQLException(
									"ACK UPDATE FAIL : : : SeqNo="
											+ packet.getSeqNo()
											+ " : : : Result=" + result
											+ " : : : Status="
											+ (int) sr.getStatus().charAt(0));
						}

						m_mms.close();
					}
				}
			}
			catch (InterruptedException ie) {
				// This catch is reached only from the 5 s idle sleep. Connections are left open
				// here and are released by finish once close has joined the thread.
				m_log.error(ie);
				break;
			}
			catch (Exception e) {
				// Any other failure drops both connections and retries after 1 second. The rows
				// already marked keep whatever status they reached.
				m_mms.close();
				m_db.close();

				m_log.error(e);

				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException ie) {
					break;
				}
			}
		}
	}

	/**
	 * DB Handler for MMS SENDER.
	 */
	class DBHandler extends SenderDBManager {

		/** DBMS HOST. */
		private final String host = Configure.DB_HOST;
		/**
		 * The second host appears only in the Oracle RAC connection descriptor.
		 */
		private final String host_rac = Configure.DB_HOST_RAC;
		/**
		 * Inserted unchanged as the LOAD_BALANCE value of that descriptor.
		 */
		private final String loadBalanceFlag = Configure.ORACLE_RAC_LB_FLAG;

		/** DBMS PORT. */
		private final int port = Configure.DB_PORT;

		/** DBMS NAME. */
		private final String dbname = Configure.DB_DBNAME;

		/** DBMS USER. */
		private final String user = Configure.DB_USER;

		/** DBMS PASSWORD. */
		private final String password = Configure.DB_PASSWORD;

		/** DBMS TABLE. */
		private final String dataTable = Configure.DB_DATA_TABLE;

		/** DBMS CONTENTS TABLE. */
		private final String contentsTable = Configure.MMS_CONTENTS_TABLE;

		/** DBMS TYPE. (MS SQL, MYSQL, ORACLE, TIBERO)*/
		private final int dbType = Configure.DB_TYPE;

		/** SQL - Select Ready Count. */
		private String sqlSelectReadyCount = "";

		/**
		 * The query text is produced by initPstmtSelectReadyCount and is run as a plain string,
		 * unlike the other two statements, which are prepared.
		 */
		public ResultSet selectReadyCount() throws SQLException {
			return select(sqlSelectReadyCount);
		}

		/**
		 * Select Records is ready to send.
		 * 
		 * @return select result
		 * @throws SQLException SQL Error occurred
		 */
		public ResultSet selectRecords() throws SQLException {
			// Runs the statement that initPstmtSelectRecords stored through setPstmtSelectRecords.
			return selectPreparedStatement("Select Records",
					getPstmtSelectRecords());
		}

		/**
		 * Update SR(Send Report).
		 * 
		 * @param result send result
		 * @param senttime sent time
		 * @param errorcode error code
		 * @param seqno seqno
		 * @return number of affected rows
		 * @throws SQLException SQL Error occurred
		 */
		public int updateSR(String result, String senttime, int errorcode,
				int seqno) throws SQLException {
			// The parameter order follows the UPDATE built in initPstmtUpdateSR: RESULT, SENTTIME,
			// ERRCODE, then SEQNO in the WHERE clause.
			PreparedStatement pstmt = getPstmtUpdateSR();

			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setInt(4, seqno);

			return updatePreparedStatement("Update SR", pstmt);
		}

		/**
		 * Same as the int version, but binds SEQNO as a BigDecimal, for keys that could not be
		 * read with getInt.
		 */
		public int updateSR(String result, String senttime, int errorcode,
				BigDecimal seqno) throws SQLException {
			PreparedStatement pstmt = getPstmtUpdateSR();

			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setBigDecimal(4, seqno);

			return updatePreparedStatement("Update SR", pstmt);
		}

		/**
		 * For every DB type, a row is ready when RESULT='0' and KIND='M'. A positive
		 * SEND_LIMIT_DATE also requires that REQTIME, or INTIME when REQTIME is all zeros, be
		 * later than now minus that many days. Times are compared as 14-digit yyyyMMddHHmmss
		 * strings, so string order matches time order. A dbType outside 1 to 4 leaves the query
		 * text unchanged.
		 */
		protected void initPstmtSelectReadyCount() throws SQLException {  
			
            switch (dbType) {  
            	case 1: // MS SQL
            		
            	    if (Configure.SEND_LIMIT_DATE > 0) { 
            	    	// SQL Server convert style 111 gives yyyy/mm/dd and style 108 gives
            	    	// hh:mi:ss. Removing the slashes and colons and concatenating the two
            	    	// gives the 14-digit cutoff.
            	    	sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ").append(dataTable)
                   		 .append(" WHERE ((REQTIME = '00000000000000' AND INTIME > ")
                   		 .append("(replace(convert(varchar, dateadd(day,-").append(Configure.SEND_LIMIT_DATE).append(",getdate()),111),'/','') ")
    	                 .append("+ replace(convert(varchar, dateadd(day,-").append(Configure.SEND_LIMIT_DATE).append(",getdate()),108),':',''))) ")
						 .append("OR (REQTIME != '00000000000000' AND REQTIME > ")
						 .append("(replace(convert(varchar, dateadd(day,-").append(Configure.SEND_LIMIT_DATE).append(",getdate()),111),'/','') ")
						 .append("+ replace(convert(varchar, dateadd(day,-").append(Configure.SEND_LIMIT_DATE).append(",getdate()),108),':',''))) ) ")
						 .append("AND RESULT = '0' AND KIND='M'")
						 .toString();
            	    }
              	    else {
            	    	sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ").append(dataTable)
            				.append(" WHERE RESULT = '0' AND KIND='M'")
           				 .toString();
      	      	    }
      	        break;  
            	
      	        case 2: // MYSQL
      	        	if (Configure.SEND_LIMIT_DATE > 0) { 
      	        		// DATE_FORMAT with %Y%m%d%H%i%s produces the same 14-digit form, so the
      	        		// cutoff compares directly with REQTIME and INTIME.
      	        		sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ").append(dataTable)
     	        		 .append(" WHERE ((REQTIME = '00000000000000' AND INTIME >") 
      	        		 .append(" CAST(DATE_FORMAT(NOW() - INTERVAL ").append(Configure.SEND_LIMIT_DATE).append(" DAY,'%Y%m%d%H%i%s') As char))")
	 				     .append(" OR (REQTIME != '00000000000000' AND REQTIME >")  
	 				     .append(" CAST(DATE_FORMAT(NOW() - INTERVAL ").append(Configure.SEND_LIMIT_DATE).append(" DAY,'%Y%m%d%H%i%s') As char)) ) ") 
	 				     .append("AND RESULT='0' AND KIND='M'")
	 				    .toString();   
      	        	}
      	        	else {
      	        		sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ").append(dataTable)
	     					 .append(" WHERE RESULT='0' AND KIND='M'")
	     				.toString();
      	        	}
      	        	
      	        break;
            	
      	        case 3: // ORACLE
      	        case 4: // TIBERO
      	        	if (Configure.SEND_LIMIT_DATE > 0) { 
      	        		// With SEND_LIMIT_DATE=3, the cutoff is
      	        		// to_char(sysdate-3,'YYYYMMDDHH24MISS'), the time three days ago.
      	        		sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ").append(dataTable)
							.append(" WHERE ((REQTIME = '00000000000000' AND INTIME > to_char(sysdate-").append(Configure.SEND_LIMIT_DATE).append(",'YYYYMMDDHH24MISS')) ")
							.append("OR (REQTIME != '00000000000000' AND REQTIME > to_char(sysdate-").append(Configure.SEND_LIMIT_DATE).append(",'YYYYMMDDHH24MISS'))) ")
							.append("AND RESULT='0' AND KIND='M'")
						.toString();
      	        	}
      	        	else {
      	        		sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ").append(dataTable)
							.append(" WHERE RESULT='0' AND KIND='M'")
						.toString();
      	        	}
      	        break;  
		          
            }
		}

		/**
		 * Create PreparedStatement for Select.
		 * 
		 * @throws SQLException SQL Error occurred
		 */
		protected void initPstmtSelectRecords() throws SQLException {
			// This uses the same filter as the count query. The LEFT JOIN keeps rows that have no
			// contents record; their FILECNT and FILEPATH columns come back null, and getInt then
			// reads FILECNT as 0.
			String sql = "";
			
            switch (dbType) {  
            	
	            case 1: // MS SQL
	            	// SQL Server limits the result with TOP 50, MySQL with LIMIT 50 and
	            	// Oracle/Tibero with ROWNUM <= 50.
	            	sql = "SELECT TOP 50 ";
	        		sql += "A.SEQNO AS SEQNO, ";
	        		sql += "A.USERCODE AS USERCODE, ";
	        		sql += "A.REQNAME AS REQNAME, ";
	        		sql += "A.CALLNAME AS CALLNAME, ";
	        		sql += "A.REQPHONE AS REQPHONE, ";
	        		sql += "A.CALLPHONE AS CALLPHONE, ";
	        		sql += "A.SUBJECT AS SUBJECT, ";
	        		sql += "A.MSG AS MSG, ";
	        		sql += "A.REQTIME AS REQTIME, ";
	        		sql += "B.FILECNT AS FILECNT, ";
	        		sql += "B.FILEPATH1 AS FILEPATH1, ";
	        		sql += "B.FILEPATH2 AS FILEPATH2, ";
	        		sql += "B.FILEPATH3 AS FILEPATH3 ";
	        		sql += "FROM " + dataTable + " A LEFT JOIN " + contentsTable + " B ON A.FKCONTENT = B.SEQNO ";
	        		
	        		if (Configure.SEND_LIMIT_DATE > 0) { 
	        			sql += "WHERE ((A.REQTIME = '00000000000000' AND A.INTIME > ";
	        			sql += "(replace(convert(varchar, dateadd(day,-" + Configure.SEND_LIMIT_DATE + ",getdate()),111),'/','') + "; 
	        			sql += "replace(convert(varchar, dateadd(day,-" + Configure.SEND_LIMIT_DATE + ",getdate()),108),':','')) ) ";
						sql += "OR (A.REQTIME != '00000000000000' AND A.REQTIME > ";
						sql += "(replace(convert(varchar, dateadd(day,-" + Configure.SEND_LIMIT_DATE + ",getdate()),111),'/','') + "; 
						sql += "replace(convert(varchar, dateadd(day,-" + Configure.SEND_LIMIT_DATE + ",getdate()),108),':',''))  )) ";
						sql += "AND A.RESULT='0' AND A.KIND='M'";
	        		}
	        		else {
	        			sql += "WHERE A.RESULT='0' AND A.KIND='M'";
	        		}
	            
	            break;  
	            
	            case 2: // MYSQL
	            	sql = "SELECT ";
	        		sql += "A.SEQNO AS SEQNO, ";
	        		sql += "A.USERCODE AS USERCODE, ";
	        		sql += "A.REQNAME AS REQNAME, ";
	        		sql += "A.CALLNAME AS CALLNAME, ";
	        		sql += "A.REQPHONE AS REQPHONE, ";
	        		sql += "A.CALLPHONE AS CALLPHONE, ";
	        		sql += "A.SUBJECT AS SUBJECT, ";
	        		sql += "A.MSG AS MSG, ";
	        		sql += "A.REQTIME AS REQTIME, ";
	        		sql += "B.FILECNT AS FILECNT, ";
	        		sql += "B.FILEPATH1 AS FILEPATH1, ";
	        		sql += "B.FILEPATH2 AS FILEPATH2, ";
	        		sql += "B.FILEPATH3 AS FILEPATH3 ";
	        		sql += "FROM " + dataTable + " A LEFT JOIN " + contentsTable + " B ON A.FKCONTENT = B.SEQNO ";
	        		
	        		if (Configure.SEND_LIMIT_DATE > 0) { 
	        			sql +="WHERE ((A.REQTIME = '00000000000000' AND A.INTIME > ";
						sql += "CAST(DATE_FORMAT(NOW() - INTERVAL " + Configure.SEND_LIMIT_DATE + " DAY,'%Y%m%d%H%i%s') As char)) ";
						sql +="OR (A.REQTIME != '00000000000000' AND A.REQTIME > ";  
						sql += "CAST(DATE_FORMAT(NOW() - INTERVAL " + Configure.SEND_LIMIT_DATE + " DAY,'%Y%m%d%H%i%s') As char)) ) "; 
						sql +="AND A.RESULT='0' AND A.KIND='M' LIMIT 50";  
	        		}
	        		else {
	        			sql +="WHERE A.RESULT='0' AND A.KIND='M' LIMIT 50";
	        		}
	            break;
	        	
	            case 3: // ORACLE
	            case 4: // TIBERO
		            sql = "SELECT ";
		    		sql += "A.SEQNO AS SEQNO, ";
		    		sql += "A.USERCODE AS USERCODE, ";
		    		sql += "A.REQNAME AS REQNAME, ";
		    		sql += "A.CALLNAME AS CALLNAME, ";
		    		sql += "A.REQPHONE AS REQPHONE, ";
		    		sql += "A.CALLPHONE AS CALLPHONE, ";
		    		sql += "A.SUBJECT AS SUBJECT, ";
		    		sql += "A.MSG AS MSG, ";
		    		sql += "A.REQTIME AS REQTIME, ";
		    		sql += "B.FILECNT AS FILECNT, ";
		    		sql += "B.FILEPATH1 AS FILEPATH1, ";
		    		sql += "B.FILEPATH2 AS FILEPATH2, ";
		    		sql += "B.FILEPATH3 AS FILEPATH3 ";
		    		sql += "FROM " + dataTable + " A LEFT JOIN " + contentsTable + " B ON A.FKCONTENT = B.SEQNO ";
		    		
		    		if (Configure.SEND_LIMIT_DATE > 0) { 
		    			sql +="WHERE ((A.REQTIME = '00000000000000' AND A.INTIME > to_char(sysdate-" + Configure.SEND_LIMIT_DATE + ",'YYYYMMDDHH24MISS')) ";
						sql +="OR (A.REQTIME != '00000000000000' AND A.REQTIME > to_char(sysdate-" + Configure.SEND_LIMIT_DATE + ",'YYYYMMDDHH24MISS'))) ";
						sql += "AND A.RESULT='0' AND A.KIND='M' AND ROWNUM <= 50";
		    		}
		    		else {
		    			sql += "WHERE A.RESULT='0' AND A.KIND='M' AND ROWNUM <= 50";
		    		}
	        	break;
	            	
            } 
            
			// Prepared once and stored for reuse by selectRecords.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);
			setPstmtSelectRecords(pstmt);
		}

		/**
		 * Create PreparedStatement for Update.
		 * 
		 * @throws SQLException SQL Error occurred
		 */
		protected void initPstmtUpdateSR() throws SQLException {
			// KIND='M' in the WHERE clause means only MMS rows are updated. A SEQNO held by
			// another kind of row matches nothing, so updateSR returns 0, which the callers treat
			// as an error.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(
					"UPDATE "
							+ dataTable
							+ " SET RESULT=?, SENTTIME=?, ERRCODE=? WHERE KIND='M' AND SEQNO=?");
			setPstmtUpdateSR(pstmt);
		}

		/**
		 * Loads the JDBC driver class for the configured DB type, then builds that vendor's
		 * connection URL from host, port and database name.
		 */
		protected void initConnection() throws SQLException, ClassNotFoundException, AlreadyConnectedException {
			String uri = "";
			
            switch (dbType) {   
            
                case 1: // MS SQL
                	Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");   
                    uri = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + dbname;  
                break;
    			
                case 2: // MYSQL
                	Class.forName("com.mysql.jdbc.Driver");  
                    uri = "jdbc:mysql://" + host + ":" + port + "/" + dbname;  
                break; 
                
                case 3: // ORACLE
                	 Class.forName("oracle.jdbc.driver.OracleDriver");
                     uri = "jdbc:oracle:thin:@" + host + ":" + port + ":" + dbname; 
                     
                     // When the RAC flag is "Y" (in any case), the plain Oracle URL is replaced by
                     // a descriptor that lists both hosts on the same port, with failover on, and
                     // uses dbname as the service name.
                     if (Configure.ORACLE_RAC_FLAG != null && Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y")) {
                    	 Class.forName("oracle.jdbc.driver.OracleDriver");
                         uri = "jdbc:oracle:thin:@(DESCRIPTION=(FAIL_OVER=ON)(LOAD_BALANCE="+loadBalanceFlag+")"
                         		+ "(ADDRESS=(PROTOCOL=TCP)(HOST="+ host +")(PORT=" + port + "))"
                         		+ "(ADDRESS=(PROTOCOL=TCP)(HOST="+ host_rac +")(PORT=" + port + "))"
                         		+ "(CONNECT_DATA=(SERVICE_NAME=" + dbname + ")))";
                     }
                break;  
                
                case 4: // TIBERO
                	Class.forName("com.tmax.tibero.jdbc.TbDriver");
                    uri = "jdbc:tibero:thin:@" + host + ":" + port + ":" + dbname; 
                break; 
    		
            }
            
            // Opens the connection with the configured user and password. The caller receives the
            // declared SQL, driver and already-connected exceptions.
            getDBConnection().connect(uri, user, password);
		}
	}
}
