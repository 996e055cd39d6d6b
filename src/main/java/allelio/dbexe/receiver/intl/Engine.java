/*
 * Runs as a background thread that collects delivery results for international messages from a
 * result server and writes them back to the message table. startEngine builds the database
 * handler, the result-server connection and the logger, then starts the thread. Each pass counts
 * rows still waiting, groups them by user code and the first eight characters of SENTTIME, and
 * sends one request per group. Every delivery report it reads is applied to the row with that
 * sequence number. close stops the loop, waits for the thread to end and then releases the
 * resources.
 */
package allelio.dbexe.receiver.intl;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.net.ims.SureIMSConnection;
import com.allelio.net.ims.SureIMSDeliveryReport;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import allelio.dbexe.common.Configure;
import allelio.dbexe.common.EngineType;
import allelio.dbexe.common.LoggerManager;
import allelio.dbexe.common.MessagingServiceType;
import allelio.dbexe.common.SURELogger;
import allelio.dbexe.receiver.ReceiverDBManager;
import allelio.dbexe.receiver.RequestPacketData;

public class Engine extends Thread {
	
	/**
	 * Single shared instance; close clears it, so a later getInstance returns a new thread that
	 * has not started.
	 */
	private static Engine mEngine = null;
	
	// 결과 서버 연결시에 필요한 정보입니다.
	private final String COMMAND = "C";
	/**
	 * TYPE serves both as the result-server request type and as the KIND value in every query, so
	 * rows of other kinds are never read or updated.
	 */
	private final String TYPE = "I";
	
	private DBHandler m_db = null;
	private SureIMSConnection m_ims = null;
	private SURELogger m_log = null;
	private boolean m_life = false;
	
	private Engine() {
		
	}
	
	public static Engine getInstance() {
		if (mEngine == null) {
			mEngine = new Engine();
		}
		return mEngine;
	}
	
	private void init() throws IOException {
		m_db = new DBHandler();
		m_ims = new SureIMSConnection(COMMAND, TYPE);
		m_ims.setClientKey("JID_3.9");
		m_life = true;
		
		m_log = new LoggerManager.Builder()
        .setPath(Configure.INTL_LOG_DIR)
        .setEngineType(EngineType.RECEIVER)
        .setMessagingServiceType(MessagingServiceType.INTL)
        .setLogPrintType(LoggerManager.LogPrintType.by(Configure.INTL_LOG_FLAG, Configure.INTL_PRINT_FLAG))
        .build();
	}
	
	private void finish() {
		m_ims.close();
		m_db.close();
		m_log.close();
	}
	
	private void setLife(boolean flag) {
		m_life = flag;
	}
	
	/**
	 * init must run before start because run uses m_db, m_ims and m_log without checking them.
	 */
	public void startEngine() throws IOException {
		this.init();
		mEngine.start();
	}
	
	public void close() {
		// An engine that never started (init never ran) has nothing to release.
		if (mEngine == null || m_log == null) {
			return;
		}
		// Clearing m_life stops the loop at its next check, and interrupt breaks a sleep. join
		// then waits for the current pass to end before finish closes the resources that pass may
		// still be using.
		mEngine.setLife(false);
		try { mEngine.interrupt(); } catch (Exception ignore) { }
		try { mEngine.join(); } catch (Exception ignore) { }
		mEngine = null;
		finish();
	}
	
	@Override
	public void run() {
		m_log.system("ENGINE START...!");
		while (!Thread.interrupted() && m_life) {
			try {
				ResultSet rs = null;
				
				m_db.connect();
				
				// 현재 결과처리 전송중인 데이터의 개수를 확인합니다.
				rs  = m_db.selectReadyCount();
				// An empty result set counts as zero. With no waiting rows the thread sleeps 30
				// seconds and starts a new pass, which calls connect again.
				int cnt = rs.next() ? rs.getInt("CNT") : 0;
				rs.close();
				if (cnt < 1) {
					Thread.sleep(30000);
					continue;
				}
				
				// 처리 결과 전송에 필요한 정보(사용자코드, 발송시작일자-YYYYMMDD)를 조회합니다.
				// 결과처리를 완료하지 않은 데이터 중 사용자코드와 발송시작일자로 그루핑한 정보입니다.
				ArrayList<RequestPacketData> queue = new ArrayList<>();
				rs = m_db.selectRecords();
				while (rs.next()) {
					queue.add(new RequestPacketData(rs.getString("USERCODE"), Configure.DEPTCODE, rs.getString("SENTTIME")));
				}
				rs.close();
								
				// 결과처리 시작..!
				for (RequestPacketData data : queue) {
					// Groups whose SENTTIME prefix is shorter than eight characters, including an
					// empty or null one, are skipped without sending a request.
					if (data.getSentTime().length() < 8) {
						continue;
					}
					// Each group gets its own connection. Any previous connection is closed before
					// connecting, and this one is closed again after the replies are read, even
					// when the request fails.
					m_ims.close();
					try {
						m_ims.connect(Configure.RESULT_IP, Configure.RESULT_INTL_PORT);
						m_ims.sendRequest(data.getSentTime(), data.getUserCode(), data.getDeptCode());
						m_log.info("SEND REQUEST SUCCESS" + " : : : " + "DeptCode=" + data.getDeptCode() + " : : : " + "UserCode=" + data.getUserCode());
						SureIMSDeliveryReport dr = null;
						// Reports are read until ackRequest returns null, and each one is written
						// to the table as soon as it arrives.
						while((dr = m_ims.ackRequest()) != null) {
							m_log.info("RECV SUCCESS" + " : : : " + "SeqNo=" + dr.getMember() + " : : : " + "Result=" + dr.getResult() + " : : : " + "ErrCode=" + dr.getErrorCode() + " : : : " + "RecvTime=" + dr.getRecvDate() + dr.getRecvTime());
							m_db.updateDR(dr.getResult(), dr.getRecvDate() + dr.getRecvTime(), dr.getErrorCode(), dr.getMember());
						}
					} catch (Exception e) {
						m_log.error(e);
					}
					m_ims.close();
				}
				
				Thread.sleep(1000 * 30);
				
			} catch (InterruptedException ie) {
				m_log.error(ie);
				break;
			} catch (Exception e) {
				m_ims.close();
				m_db.close();
				m_log.error(e);
				try {
					Thread.sleep(1000);
				} catch(InterruptedException ie) {
					break;
				}
			}
		
		}
		m_log.system("ENGINE STOP...!");
	}

	class DBHandler extends ReceiverDBManager {
		
		
		private final String host = Configure.DB_HOST;
		private final String host_rac = Configure.DB_HOST_RAC;
		private final String loadBalanceFlag = Configure.ORACLE_RAC_LB_FLAG;
		private final int port = Configure.DB_PORT;
		private final String dbname = Configure.DB_DBNAME;
		private final String user = Configure.DB_USER;
		private final String password = Configure.DB_PASSWORD;

		private final String dataTable = Configure.DB_DATA_TABLE;
		
		private final int dbType = Configure.DB_TYPE;
		
		/**
		 * Holds plain SQL that runs through select rather than as a prepared statement; it stays
		 * empty until initPstmtSelectReadyCount fills it.
		 */
		private String sqlSelectReadyCount;
		
		
		public DBHandler() {
			this.sqlSelectReadyCount = "";
		}

		@Override
		public ResultSet selectReadyCount() throws SQLException {
			return this.select(this.sqlSelectReadyCount);
		}

		@Override
		public ResultSet selectRecords() throws SQLException {
			return this.selectPreparedStatement("Select Records", getPstmtSelectRecords());
		}

		@Override
		public int updateDR(String result, String recvtime, int errorcode, int member) throws SQLException {
			PreparedStatement pstmt = getPstmtUpdateDR();
			// Parameter order follows the placeholders: result, receive time (the date and time
			// joined), error code, then sequence number. Because the WHERE clause still requires
			// RESULT='Y', a report for a SEQNO whose RESULT was already changed to another value
			// updates no row.
			pstmt.setString(1, result);
			pstmt.setString(2, recvtime);
			pstmt.setInt(3, errorcode);
			pstmt.setInt(4, member);
			return updatePreparedStatement("Update DR", pstmt);
		}

		@Override
		protected void initPstmtSelectReadyCount() throws SQLException {
			this.sqlSelectReadyCount = "SELECT COUNT(*) AS CNT FROM " + dataTable + " WHERE RESULT='Y' AND KIND='" + TYPE + "'"; 
		}

		@Override
		protected void initPstmtSelectRecords() throws SQLException {
			String sql = "";
			
			// Types 1 and 2 take the prefix with LEFT, and types 3 and 4 take it with SUBSTR; any
			// other type leaves sql empty. Example: one user's rows whose SENTTIME values share
			// their first eight characters form one group, and a row with a different prefix forms
			// a second group.
			switch (dbType) {
			case 1:
			case 2:
				sql  = "SELECT ";
				sql += "LEFT(SENTTIME,8) as SENTTIME, ";
				sql += "USERCODE ";
				sql += "FROM " + dataTable + " ";
				sql += "WHERE RESULT='Y' AND KIND='" + TYPE + "' GROUP BY LEFT(SENTTIME,8), USERCODE ";
				break;
			case 3:
			case 4:
				sql  = "SELECT ";
				sql += "SUBSTR(SENTTIME,1,8) as SENTTIME, ";
				sql += "USERCODE ";
				sql += "FROM " + dataTable + " ";
				sql += "WHERE RESULT='Y' AND KIND='" + TYPE + "' GROUP BY SUBSTR(SENTTIME,1,8), USERCODE ";
				break;
			}
			
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);
			setPstmtSelectRecords(pstmt);	
		}

		@Override
		protected void initPstmtUpdateDR() throws SQLException {
			PreparedStatement pstmt = getDBConnection().createPreparedStatement("UPDATE " + dataTable + " "
					+ "SET RESULT=?, RECVTIME=?, ERRCODE=? "
					+ "WHERE RESULT='Y' AND KIND='" + TYPE + "' AND SEQNO=?");
			setPstmtUpdateDR(pstmt);	
		}

		@Override
		protected void initConnection() throws SQLException,
				ClassNotFoundException, AlreadyConnectedException {
			String uri = "";
			switch (dbType) {
			case 1:
				// For MSSQL JDBC connection setting
				Class.forName ("com.microsoft.sqlserver.jdbc.SQLServerDriver");		// jdbc:sqlserver
				uri = "jdbc:sqlserver://" + host + ":" + port + ";" + "databaseName=" + dbname;
				break;
			case 2:
				// For MySQL JDBC connection setting
				Class.forName("com.mysql.jdbc.Driver");								// jdbc:mysql
				uri = "jdbc:mysql://" + host + ":" + port + "/" + dbname;
				break;
			case 3:
				// For ORACLE JDBC connection setting
				Class.forName ("oracle.jdbc.driver.OracleDriver");					// jdbc:oracle
				uri = "jdbc:oracle:thin:@" + host + ":" + port + ":" + dbname;
		
				// When ORACLE_RAC_FLAG is Y in any letter case, the single-host URL is replaced by
				// a descriptor that lists both hosts on the same port. The descriptor turns
				// failover on, takes load balancing from configuration and uses the database name
				// as SERVICE_NAME.
				if (Configure.ORACLE_RAC_FLAG != null && Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y")) {
					//RAC
					Class.forName ("oracle.jdbc.driver.OracleDriver");					// jdbc:oracle
					uri = "jdbc:oracle:thin:@(DESCRIPTION=(FAIL_OVER=ON)(LOAD_BALANCE="+loadBalanceFlag+")"
						+ "(ADDRESS=(PROTOCOL=TCP)(HOST=" + host + ")(PORT=" + port + "))"
						+ "(ADDRESS=(PROTOCOL=TCP)(HOST=" +  host_rac + ")(PORT=" + port + "))"
						+ "(CONNECT_DATA=(SERVICE_NAME=" + dbname + ")))"; 
				}
		
				break;
			case 4:
				// For TIBERO JDBC connection setting
				Class.forName ("com.tmax.tibero.jdbc.TbDriver");					// jdbc:tibero
				uri = "jdbc:tibero:thin:@" + host + ":" + port + ":" + dbname;
				break;
			}
			getDBConnection().connect(uri, user, password);
		}

	}
}
