/*
 * Polls a database table for SMS records that are waiting to be sent, sends each one through a
 * gateway connection and writes the outcome back to the same row. getInstance supplies the shared
 * thread, startEngine claims the monitor port and starts it, and close stops the loop, waits for
 * it and releases the connection, database, logger and monitor. The inner DBHandler builds the SQL
 * for the configured database type: a waiting-row count, a batch select of at most 100 rows, and a
 * result update keyed by SEQNO. The run loop drives these through m_db, decodes columns with the
 * optional decoder, and sends through m_sms.
 */
package allelio.dbexe.sender.sms;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.net.SendReport;
import com.allelio.net.sms.SureSMSConnection;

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

public class Engine extends Thread {
	
	/**
	 * The one shared instance; close sets it back to null, so a later getInstance builds a new,
	 * unstarted thread.
	 */
	private static Engine mEngine = null;
	private final String COMMAND = "B";
	private final String TYPE = "C";
	
	private SUREMonitor m_monitor = null;
	private DBHandler m_db = null;
	private SureSMSConnection m_sms = null;
	private SURELogger m_log = null;
	
	/**
	 * Loop condition for run: startEngine sets it before start, and close clears it before
	 * interrupting.
	 */
	private boolean m_life = false;
	/**
	 * Stays null unless init enables decoding, and run skips all decoding in that case.
	 */
	private Decoder decoder;
	
	private Engine() {
	}
	
	/**
	 * startEngine starts mEngine rather than this, so it must be reached through this method.
	 */
	public static Engine getInstance() {
		if(mEngine == null) mEngine = new Engine();	
		return mEngine;
	}
	
	private void init() throws IOException {
		
		m_monitor = new SUREMonitor(Configure.SMS_PORT);
		m_db = new DBHandler();
		m_sms = new SureSMSConnection(COMMAND,TYPE);
		
		/**
		 * Version Info --> ClientKey
		 */
		m_sms.setClientKey("JSD_3.9");
		
		decoder = null;
		// Decoding is enabled only when the flag is on, the type is "1" and a key is present.
		if(Configure.ENCODE_FLAG && Configure.ENCODE_TYPE.equals("1") && Configure.DECODE_KEY != null){
			decoder = new DecodeRSA(Configure.DECODE_KEY);
		}
		
		 m_log = new LoggerManager.Builder()
		            .setPath(Configure.SMS_LOG_DIR)
		            .setEngineType(EngineType.SENDER)
		            .setMessagingServiceType(MessagingServiceType.SMS)
		            .setLogPrintType(LoggerManager.LogPrintType.by(Configure.SMS_LOG_FLAG, Configure.SMS_PRINT_FLAG))
		            .build();
	}
	
	/**
	 * Runs after the run thread has been joined, so none of these objects is still in use.
	 */
	private void finish() {
		m_sms.close();
		m_db.close();
		m_log.close();
		m_monitor.close();
	}
	
	private void setLife(boolean flag) {
		m_life = flag;
	}
	
	public final boolean getLife() {
		return m_life;
	}
	
	
	/**
	 * If the monitor port is already taken, monitoring throws SocketException and the method
	 * returns without starting the thread, leaving m_life false.
	 */
	public void startEngine() throws IOException {
		init();
		try {
			m_monitor.monitoring();
		} catch(SocketException se) {
			m_log.warning("SENDER START FAIL...! (SMS Sender is already activated.) : : : Port="+Configure.SMS_PORT);
			return;
		}
		m_life = true;
		mEngine.start();
	}
	
	public void close() {
		// An engine that never started (init never ran) has nothing to release.
		if(mEngine == null || m_log == null) return;
		mEngine.setLife(false);
		try { mEngine.interrupt(); } catch(Exception e) {}
		// Joining before finish makes sure run has left its loop before the connection and
		// database it uses are closed.
		try { mEngine.join(); } catch(Exception e) {}
		mEngine = null;
		finish();
	}
	
	public void run() {
		
		m_log.system("ENGINE START...!");
		
		// Each pass reconnects the database, counts waiting rows, loads one batch and sends it.
		while(!Thread.interrupted() && m_life) {
			
			try {
				
				//WAITING DB
				ResultSet rs = null;
				m_db.connect();
				
				rs = m_db.selectReadyCount();
				// An empty result counts as zero waiting rows.
				int cnt = (rs.next()) ? rs.getInt("CNT") : 0;
				rs.close();
				
				if(cnt < 1) {
					// With nothing to send the thread idles five seconds; an interrupt here ends
					// the loop through the InterruptedException handler.
					Thread.sleep(5000);
					continue;
				}
				
				m_log.info("DATA SELECTED : : : CNT="+cnt);
				ArrayList<SendPacketData> queue = new ArrayList<SendPacketData>();
				
				rs = m_db.selectRecords();
				while(rs.next()) {
					String msg = rs.getString("MSG");
					
					String callPhone = rs.getString("CALLPHONE");
					/**
					 * 문구, 번호 암호화 처리
					 */
					if(decoder != null){
						// ENCODE_COLUMN selects the columns to decode: "1" for MSG and "2" for
						// CALLPHONE, so "12" decodes both. A message that fails to decode is sent
						// as stored.
						if(Configure.ENCODE_COLUMN.indexOf("1") > -1){
							try{
								msg = decoder.decode(msg);
							}catch(Exception e){
								m_log.info("DECODE ERROR MSG : "+msg);
							}
						}
						if(Configure.ENCODE_COLUMN.indexOf("2") > -1){
							// A number that fails to decode keeps the stored value, and the gateway
							// judges it.
							try{
								callPhone = decoder.decode(callPhone);
							}catch(Exception e){
								m_log.info(e.toString());
							}
						}
					}
					
					/**
					 * 시퀀스 값이 int 범위를 넘어가면 BigDecimal 값으로 실패 처리한다.
					 */
					try{
						// REQTIME is split into its first eight characters and the next six, so
						// "12345678901234" gives reqDate "12345678" and reqTime "901234".
						String reqDate = rs.getString("REQTIME").substring(0, 8);
						String reqTime = rs.getString("REQTIME").substring(8, 14);
						queue.add(new SendPacketData(rs.getInt("SEQNO")
								,rs.getString("USERCODE")
								,Configure.DEPTCODE
								,rs.getString("REQNAME")
								,callPhone
								,rs.getString("REQPHONE")
								,rs.getString("CALLNAME")
								,msg
								,reqDate
								,reqTime));
					}catch(Exception e){
						 // getInt fails when SEQNO exceeds int range, and substring when REQTIME is
						 // shorter than 14 characters or null, so the row is closed as N with status
						 // 75 through the BigDecimal overload and stays out of later batches.
						 m_log.error(e);
						 m_log.info("GET INT SEQNO OVERFLOW Seqno = " + rs.getBigDecimal("SEQNO"));
						 if(m_db.updateSR("N",Common.getNowTime("yyyyMMddHHmmss"),75,rs.getBigDecimal("SEQNO")) < 1)
							 throw new SQLException("GET INT SEQNO Overflow Update Error : : : SeqNo="+rs.getBigDecimal("SEQNO")+" : : : Result=N : : : Status="+75);         	
					}
				}
				rs.close();
				
				// Every record gets its own connection, opened before it is marked and closed
				// after its report.
				for(SendPacketData data : queue) {
					
					// The continue paths below leave the connection open, so it is closed here
					// before a new connect.
					m_sms.close();
					// The second address is tried only when the first connect throws IOException;
					// if it fails too, the exception reaches the outer handler before this row is
					// marked.
					try{m_sms.connect(Configure.SMSDST_IP, Configure.SMSDST_PORT);}catch(IOException ie){
						m_sms.connect(Configure.INTLDST_IP, Configure.INTLDST_PORT);
					}
					
					// Marking the row Y with status 0 before sending takes it out of the
					// RESULT='0' selection, so it is not picked up again while it is in flight.
					if(m_db.updateSR("Y",Common.getNowTime("yyyyMMddHHmmss"),0,data.getSeqNo()) < 1)
						throw new SQLException("MARK UPDATE FAIL : : : SeqNo="+data.getSeqNo()+" : : : Result=Y : : : Status=0");			
					
					try {
						
						// The first three elements of each array are passed to sendMsg in order.
						String [] callPhone = Common.getPhoneFragment(Common.getPhoneFormat(data.getCallPhone()));
						String [] reqPhone = Common.getPhoneFragment(Common.getPhoneFormat(data.getReqPhone()));
						m_sms.sendMsg(data.getSeqNo()
								,data.getUserCode()
								,data.getReqName()
								,callPhone[0]
								,callPhone[1]
								,callPhone[2]
								,data.getMsg()
								,data.getReqDate()
								,data.getReqTime()
								,reqPhone[0]
								,reqPhone[1]
								,reqPhone[2]
								,data.getCallName()
								,data.getDeptCode());
						
					} catch(IOException ie) {
						// A failed send overwrites the mark with N and status -2, and the loop
						// moves on to the next record.
						m_log.error(ie);
						if(m_db.updateSR("N",Common.getNowTime("yyyyMMddHHmmss"),-2,data.getSeqNo()) < 1)
							throw new SQLException("ACK UPDATE FAIL : : : SeqNo="+data.getSeqNo()+" : : : Result=N : : : Status="+(-2));
						continue;
					}
					
					m_log.info("SEND SUCCESS : : : SeqNo="+data.getSeqNo()+" : : : DstAddress="+data.getCallPhone()+" : : : OrgAddress="+data.getReqPhone());
					
					SendReport sr = null;
					try {
						sr = m_sms.ackMsg();
					} catch(TimeoutException te) {
						m_log.error(te);
						continue;
					} catch(IOException ie) {
						// A read failure on the report overwrites the mark with N and status -3.
						m_log.error(ie);
						if(m_db.updateSR("N",Common.getNowTime("yyyyMMddHHmmss"),-3,data.getSeqNo()) < 1)
							throw new SQLException("ACK UPDATE FAIL : : : SeqNo="+data.getSeqNo()+" : : : Result=N : : : Status="+(-3));
						continue;
					}
					
					m_log.info("RECEIVED SR SUCCESS : : : SeqNo="+sr.getMember()+" : : : Status="+sr.getStatus());
					
					// Only the status "O" counts as success. The error code stored is the
					// character value of the first status character, so "O" is saved as 79. An
					// empty status makes charAt throw, and the outer handler deals with it.
					String result = (sr.getStatus().equals("O")) ? "Y" : "N";
					if(m_db.updateSR(result,Common.getNowTime("yyyyMMddHHmmss"),sr.getStatus().charAt(0),data.getSeqNo()) < 1)
						throw new SQLException("ACK UPDATE FAIL : : : SeqNo="+data.getSeqNo()+" : : : Result="+result+" : : : Status="+(int)sr.getStatus().charAt(0));			
					
					m_sms.close();
				}
				
			} catch(InterruptedException ie) {
				m_log.error(ie);
				break;
			} catch(Exception e) {
				
				// Any other failure closes the connection and database, logs, and retries after
				// one second. Rows not yet marked keep RESULT '0' and are selected again on a
				// later pass.
				m_sms.close();
				m_db.close();
				
				m_log.error(e);
				
				try { Thread.sleep(1000L); } catch(InterruptedException ie) { break; }
			}
		}
	}
	
	/**
	 * DBHandler
	 */
	class DBHandler extends SenderDBManager {
		
		/**
		 * DB Configure
		 */
		private final String host		= Configure.DB_HOST;
		/**
		 * Second host for the Oracle RAC address list.
		 */
		private final String host_rac       = Configure.DB_HOST_RAC;
		/**
		 * Placed as is into the LOAD_BALANCE part of the RAC connect descriptor.
		 */
		private final String loadBalanceFlag = Configure.ORACLE_RAC_LB_FLAG;
		private final int    port		= Configure.DB_PORT;
		private final String dbname		= Configure.DB_DBNAME;
		private final String user		= Configure.DB_USER;
		private final String password	= Configure.DB_PASSWORD;
		
		private final String dataTable	= Configure.DB_DATA_TABLE;

		/**
		 * Chooses the SQL dialect and driver: 1 SQL Server, 2 MySQL, 3 Oracle, 4 Tibero.
		 */
		private final int dbType		= Configure.DB_TYPE;
		
		/**
		 * Built by initPstmtSelectReadyCount and run as plain SQL, not as a prepared statement.
		 */
		private String sqlSelectReadyCount = "";
		
		@Override
		public ResultSet selectReadyCount() throws SQLException { return select(sqlSelectReadyCount); }
		
		@Override
		public ResultSet selectRecords() throws SQLException { return selectPreparedStatement("Select Records", getPstmtSelectRecords()); }
		
		@Override
		public int updateSR(String result, String senttime, int errorcode, int seqno) throws SQLException {
			PreparedStatement pstmt = getPstmtUpdateSR();
			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setInt(4, seqno);
			return updatePreparedStatement("Update SR", pstmt);
		}
		
		/**
		 * 시퀀스 값이 int 범위를 넘어가는 경우 BigDecimal 값으로 갱신
		 */
		public int updateSR(String result, String senttime, int errorcode, BigDecimal seqno) throws SQLException {
			PreparedStatement pstmt = getPstmtUpdateSR();
			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setBigDecimal(4, seqno);
			return updatePreparedStatement("Update SR", pstmt);
		}
		
		/**
		 * Init PreparedStatements
		 */
		@Override
		protected void initPstmtSelectReadyCount() throws SQLException {
			
			switch(dbType) {
				
			case 1 :
				
				// A positive SEND_LIMIT_DATE counts only rows newer than that many days back. The
				// cutoff is built as a fourteen-digit yyyyMMddHHmmss string and compared with
				// INTIME when REQTIME is all zeros, and with REQTIME otherwise.
				if(Configure.SEND_LIMIT_DATE > 0) {
					sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM "+dataTable+" "
											+"WHERE ((REQTIME = '00000000000000' AND INTIME > (replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':',''))) "
											+"OR (REQTIME != '00000000000000' AND REQTIME > (replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':',''))) ) "
											+"AND RESULT = '0' AND KIND='S'";
				} else {
					sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM "+dataTable+" WHERE RESULT = '0' AND KIND='S'";
				}
				break;
				
			case 2 :
				
				if(Configure.SEND_LIMIT_DATE > 0) {
					// Same filter in MySQL syntax, with the cutoff formatted by DATE_FORMAT.
					sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM "+dataTable+" "
										+"WHERE ((REQTIME = '00000000000000' AND INTIME > CAST(DATE_FORMAT(NOW() - INTERVAL "+Configure.SEND_LIMIT_DATE+" DAY,'%Y%m%d%H%i%s') As char)) "
										+"OR (REQTIME != '00000000000000' AND REQTIME > CAST(DATE_FORMAT(NOW() - INTERVAL "+Configure.SEND_LIMIT_DATE+" DAY,'%Y%m%d%H%i%s') As char)) ) "
										+"AND RESULT='0' AND KIND='S'";
				} else {
					sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM "+dataTable+" WHERE RESULT='0' AND KIND='S'";
				}
				break;				
				
			case 3 :
			case 4 :
				
				if(Configure.SEND_LIMIT_DATE > 0) {
					// Oracle and Tibero share this form, with the cutoff built by to_char from
					// sysdate.
					sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM "+dataTable+" "
											+"WHERE ((REQTIME = '00000000000000' AND INTIME > to_char(sysdate-"+Configure.SEND_LIMIT_DATE+",'YYYYMMDDHH24MISS')) "
											+"OR (REQTIME != '00000000000000' AND REQTIME > to_char(sysdate-"+Configure.SEND_LIMIT_DATE+",'YYYYMMDDHH24MISS'))) "
											+"AND RESULT='0' AND KIND='S'";
				} else {
					sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM "+dataTable+" WHERE RESULT='0' AND KIND='S'";
				}
				break;				
			}
		}
		
		@Override
		protected void initPstmtSelectRecords() throws SQLException {
			
			String sql = "";
			
			// All dialects return the same eight columns and cap the batch at 100 rows, through
			// TOP, LIMIT or ROWNUM. Within a batch the order is whatever the database returns.
			switch(dbType) {
			case 1 :
				
				sql = "SELECT TOP 100 ";
				sql += "SEQNO, ";
				sql += "USERCODE, ";
				sql += "REQNAME, ";
				sql += "CALLNAME, ";
				sql += "REQPHONE, ";
				sql += "CALLPHONE, ";
				sql += "MSG, ";
				sql += "REQTIME ";
				sql += "FROM "+dataTable+" ";
				
				if(Configure.SEND_LIMIT_DATE > 0) {
					sql += "WHERE ((REQTIME = '00000000000000' AND INTIME > (replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':',''))) "
									+"OR (REQTIME != '00000000000000' AND REQTIME > (replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-"+Configure.SEND_LIMIT_DATE+",getdate()),108),':',''))) ) "
									+"AND RESULT = '0' AND KIND='S'";
				} else {
					sql += "WHERE RESULT='0' AND KIND='S'";
				}
				break;
				
			case 2 :
				
				sql = "SELECT ";
				sql += "SEQNO, ";
				sql += "USERCODE, ";
				sql += "REQNAME, ";
				sql += "CALLNAME, ";
				sql += "REQPHONE, ";
				sql += "CALLPHONE, ";
				sql += "MSG, ";
				sql += "REQTIME ";
				sql += "FROM "+dataTable+" ";
				
				if(Configure.SEND_LIMIT_DATE > 0) {
					sql += "WHERE ((REQTIME = '00000000000000' AND INTIME > CAST(DATE_FORMAT(NOW() - INTERVAL "+Configure.SEND_LIMIT_DATE+" DAY,'%Y%m%d%H%i%s') As char)) "
									+"OR (REQTIME != '00000000000000' AND REQTIME > CAST(DATE_FORMAT(NOW() - INTERVAL "+Configure.SEND_LIMIT_DATE+" DAY,'%Y%m%d%H%i%s') As char)) ) "
									+"AND RESULT='0' AND KIND='S' LIMIT 100";
				} else {
					sql += "WHERE RESULT='0' AND KIND='S' LIMIT 100";
				}
				break;				
				
			case 4 :
			case 3 :
				
				sql = "SELECT ";
				sql += "SEQNO, ";
				sql += "USERCODE, ";
				sql += "REQNAME, ";
				sql += "CALLNAME, ";
				sql += "REQPHONE, ";
				sql += "CALLPHONE, ";
				sql += "MSG, ";
				sql += "REQTIME ";
				sql += "FROM "+dataTable+" ";
				
				if(Configure.SEND_LIMIT_DATE > 0) {
					sql += "WHERE ((REQTIME = '00000000000000' AND INTIME > to_char(sysdate-"+Configure.SEND_LIMIT_DATE+",'YYYYMMDDHH24MISS')) "
									+"OR (REQTIME != '00000000000000' AND REQTIME > to_char(sysdate-"+Configure.SEND_LIMIT_DATE+",'YYYYMMDDHH24MISS'))) "
									+"AND RESULT='0' AND KIND='S' AND ROWNUM <= 100";
				} else {
					sql += "WHERE RESULT='0' AND KIND='S' AND ROWNUM <= 100";
				}
				break;
			}
			
			// The statement is prepared once and kept for selectRecords to reuse.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);
			setPstmtSelectRecords(pstmt);
		}

		@Override
		protected void initPstmtUpdateSR() throws SQLException {
			
			// KIND='S' limits the update to the same kind of row the selects read.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement("UPDATE "+dataTable+" SET RESULT=?, SENTTIME=?, ERRCODE=? WHERE KIND='S' AND SEQNO=?");
			setPstmtUpdateSR(pstmt);
		}
		
		@Override
		protected void initConnection() throws SQLException, ClassNotFoundException, AlreadyConnectedException {
			String uri = "";
			// Loads the JDBC driver for the configured type and builds its URL.
			switch(dbType) {
			case 1 :
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				uri = "jdbc:sqlserver://"+host+":"+port+";databaseName="+dbname;
				break;
			case 2 :
				Class.forName("com.mysql.jdbc.Driver");
				uri = "jdbc:mysql://"+host+":"+port+"/"+dbname;
				break;
			case 3 :
				Class.forName("oracle.jdbc.driver.OracleDriver");
				uri = "jdbc:oracle:thin:@"+host+":"+port+":"+dbname;
				// When ORACLE_RAC_FLAG is "Y" (any case), the host:port:dbname URL is replaced by
				// a descriptor listing both hosts on one port with failover on, and dbname is used
				// as SERVICE_NAME.
				if(Configure.ORACLE_RAC_FLAG != null && Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y")) {
				Class.forName("oracle.jdbc.driver.OracleDriver");
				uri  = "jdbc:oracle:thin:@(DESCRIPTION=(FAIL_OVER=ON)(LOAD_BALANCE="+loadBalanceFlag+")"
						+ "(ADDRESS=(PROTOCOL=TCP)(HOST="+host+")(PORT="+port+"))"
						+ "(ADDRESS=(PROTOCOL=TCP)(HOST="+host_rac+")(PORT="+port+"))"
						+ "(CONNECT_DATA=(SERVICE_NAME="+dbname+")))";
				}
				break;
			case 4 :
				Class.forName("com.tmax.tibero.jdbc.TbDriver");
				uri = "jdbc:tibero:thin:@"+host+":"+port+":"+dbname;
				break;
			}
			getDBConnection().connect(uri, user, password);
		}
		
	}
}
