/*
 * Polls one database table for rows with KIND='I' and RESULT='0', sends each as a message over a
 * SureIMSConnection, and writes the outcome back to the row. startEngine builds the monitor,
 * database handler, IMS connection, optional decoder and logger, claims the monitor port, and then
 * starts the thread. run counts ready rows, fetches a batch of at most 100, optionally decodes two
 * columns, marks each row Y before sending, sends, waits for a status report and stores the final
 * result. The inner DBHandler supplies SQL and connection URLs for four database types chosen by
 * Configure.DB_TYPE. close stops the loop, waits for the thread to end and then releases every
 * resource.
 */
package allelio.dbexe.sender.intl;

import beom.api.connect.AlreadyConnectedException;

import com.allelio.net.SendReport;
import com.allelio.net.ims.SureIMSConnection;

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
 * The constructor is private, so instances come only from getInstance. startEngine, not start,
 * must be called so that init has built the members run uses.
 */
public class Engine extends Thread {

	/**
	 * Shared singleton instance. close sets it back to null, so a later getInstance builds a fresh
	 * engine.
	 */
	private static Engine mEngine = null;
	
	/**
	 * COMMAND and TYPE are passed unchanged to the SureIMSConnection constructor in init.
	 */
	private final String COMMAND = "u"; 
	private final String TYPE = "C";
	
	private SUREMonitor m_monitor = null;
	private DBHandler m_db = null;
	private SureIMSConnection m_ims = null;
	private SURELogger m_log = null;
	
	/**
	 * Loop flag that run checks on every pass. startEngine sets it true just before starting the
	 * thread, and close sets it false.
	 */
	private boolean m_life = false;
	
	/**
	 * Stays null unless encoding is enabled with type "1" and a non-null key. While it is null,
	 * run skips all decoding.
	 */
	private Decoder decoder;

	/** Constructor */
	private Engine() {}

	/**
	 * 싱글턴 인스턴스 생성
	 */
	public static Engine getInstance() {

		// Created on the first call. Later calls return the same object until close clears the
		// field.
		if (mEngine == null) {
			mEngine = new Engine();
		}

		return mEngine;
	}

	/** 초기화 */
	private void init() throws IOException {

		// monitoring() is called on this monitor in startEngine, where a SocketException stops
		// start-up.
		m_monitor = new SUREMonitor(Configure.INTL_PORT);
		m_db = new DBHandler();
		m_ims = new SureIMSConnection(COMMAND, TYPE);
		m_ims.setClientKey("JID_3.9");
		
		// Cleared first, so decoding stays off unless both conditions below hold.
		decoder = null;
		/* 암복호화 클래스 */
        if(Configure.ENCODE_FLAG) {
            if(Configure.ENCODE_TYPE.equals("1") && Configure.DECODE_KEY != null) {
                decoder = new DecodeRSA(Configure.DECODE_KEY);
            }
        }
		
		m_log = new LoggerManager.Builder().setPath(Configure.INTL_LOG_DIR)
				.setEngineType(EngineType.SENDER)
				.setMessagingServiceType(MessagingServiceType.INTL)
				.setLogPrintType(
						LoggerManager.LogPrintType.by(Configure.INTL_LOG_FLAG,
								Configure.INTL_PRINT_FLAG)).build();
	}

	/** 자원 해제 */
	private void finish() {
		// Called only from close after join has returned, so run is no longer using these objects
		// when they are closed.
		m_ims.close();
		m_db.close();
		m_monitor.close();
		m_log.close();
	}
	
	private void setLife(boolean flag) {
		m_life = flag;
	}
	
	public final boolean getLife() {
		return m_life;
	}

	/** 엔진 시작 */
	public void startEngine() throws IOException {

		// init runs before the port check, so the members already exist even if start-up stops at
		// the check below.
		this.init();
		
		try {
			// A SocketException here is logged as another sender already holding the port. The
			// method then returns without starting the thread.
			m_monitor.monitoring();
		} catch (SocketException se) {
			m_log.warning(new StringBuilder("SENDER START FAIL...! (INTL Sender is already activated.) : : : Port=")
					.append(Configure.INTL_PORT).toString());
			return;
		}
		
		// m_life must be true before start; otherwise run's loop condition fails at once and the
		// thread ends.
		m_life = true;
		mEngine.start();
	}
	
	public void close() {
		
		// An engine that never started (init never ran) has nothing to release.
		if(mEngine == null || this.m_log == null)
			return;
		// The flag is cleared first and the thread is then interrupted to wake any Thread.sleep in
		// run. join waits for run to exit before finish closes what it uses, and exceptions from
		// interrupt and join are ignored.
		mEngine.setLife(false);
		
		try {
			mEngine.interrupt();
		} catch (Exception e) {}
		try {
			mEngine.join();
		} catch (Exception e) {}
		
		// Cleared before finish, so a later getInstance creates a new engine instead of returning
		// this stopped one.
		mEngine = null;
		
		this.finish();
	}

	@Override
	public void run() {
		
		m_log.system("ENGINE START...!");

		// Thread.interrupted clears the interrupt flag as it tests it. Either an interrupt or
		// m_life being false ends the loop.
		while(!Thread.interrupted() && m_life) {

			try {
				ResultSet rs = null;
				
				// connect is called at the start of every pass. The outer catch closes the handler
				// on any error, so the next pass connects again.
				m_db.connect();
				
				rs = m_db.selectReadyCount();
				// An empty result counts as zero ready rows.
				int cnt = rs.next() ? rs.getInt("CNT") : 0;
				rs.close();
				
				if(cnt < 1) {
					// With nothing pending the thread sleeps five seconds. An interrupt from close
					// raises InterruptedException, which the catch below turns into a loop exit.
					Thread.sleep(5000);
					continue;
				}
				
				m_log.info(new StringBuilder("DATA SELECTED : : : CNT=").append(cnt).toString());
				
				ArrayList<SendPacketData> queue = new ArrayList<SendPacketData>();
				
				// The record query returns at most 100 rows, so a count of 250 is worked through
				// over three passes: 100, 100, then 50.
				rs = m_db.selectRecords();
				while(rs.next()) {
					String msg = rs.getString("MSG");
					String callPhone = rs.getString("CALLPHONE");
					if(decoder != null){
						// ENCODE_COLUMN is searched for digits: "1" selects MSG and "2" selects
						// CALLPHONE, so "12" decodes both. If decoding fails, the column keeps its
						// stored value.
						if(Configure.ENCODE_COLUMN.indexOf("1") > -1){
							try{
								msg = decoder.decode(msg);
							} catch (Exception e){
								m_log.info(new StringBuilder("DECODE ERROR MSG : ").append(msg).toString());
							}
						}
						if(Configure.ENCODE_COLUMN.indexOf("2") > -1){
							try{
								callPhone = decoder.decode(callPhone);
							} catch (Exception e){
								m_log.info(e.toString());
							}
						}
					}
					try {
						// REQTIME is expected to hold 14 digits, yyyyMMddHHmmss. Characters 0–7 become
						// the date and 8–13 the time. A shorter or null value throws here, and the
						// row is closed as N with status 75 like a SEQNO beyond the int range.
						String reqDate = rs.getString("REQTIME").substring(0, 8);
						String reqTime = rs.getString("REQTIME").substring(8, 14);
						// SEQNO is read as an int here. The catch below updates the row by its
						// BigDecimal SEQNO, so a row that cannot be queued is still closed out.
						queue.add(new SendPacketData(rs.getInt("SEQNO"),
								rs.getString("USERCODE"),
								Configure.DEPTCODE,
								rs.getString("REQNAME"),
								rs.getString("REQPHONE"),
								rs.getString("CALLNAME"),
								rs.getString("COUNTRY"),
								callPhone,
								msg, reqDate, reqTime));
					} catch (Exception e) {
						m_log.error(e);
						
						m_log.info(new StringBuilder("GET INT SEQNO OVERFLOW Seqno = ")
						.append(rs.getBigDecimal("SEQNO")).toString());
						
						// The row is closed out with result N and error code 75, so it no longer
						// matches RESULT='0' and is not fetched again.
						int row = m_db.updateSR("N",
								Common.getNowTime("yyyyMMddHHmmss"), 75, rs.getBigDecimal("SEQNO"));
						
						// Zero updated rows throws, which abandons the whole pass through the
						// outer catch. Rows not yet updated still have RESULT='0' and are fetched
						// again on a later pass.
						if(row < 1)
							throw new SQLException(new StringBuilder("GET INT SEQNO Overflow Update Error : : : SeqNo=")
							.append(rs.getBigDecimal("SEQNO"))
							.append(" : : : Result=")
							.append("N")
							.append(" : : : Status=")
							.append(75).toString());
					}
				}
				rs.close();
				
				String[] reqPhone;
				SendReport sr;
				for(SendPacketData data:queue) {
					// Each message gets a fresh connection. Whatever connection the previous
					// message left open, including after a failed send or ack, is closed first.
					m_ims.close();
					try {
						m_ims.connect(Configure.INTLDST_IP, Configure.INTLDST_PORT);
					} catch(IOException ie){
						
						// If the primary destination throws IOException, the SMS destination is
						// tried. An IOException there escapes to the outer catch and ends this
						// pass.
						m_ims.connect(Configure.SMSDST_IP, Configure.SMSDST_PORT);
				
					}
					
					// The row is marked Y with code 0 before sending, so it leaves the RESULT='0'
					// pool even if no later step updates it.
					int row = m_db.updateSR("Y",
							Common.getNowTime("yyyyMMddHHmmss"), 0, data.getSeqNo());
					
					if(row < 1)
						throw new SQLException(new StringBuilder("MARK UPDATE FAIL : : : SeqNo=")
						.append(data.getSeqNo())
						.append(" : : : Result=")
						.append("Y")
						.append(" : : : Status=")
						.append(0).toString());
					
					try {
						// The formatted sender number is read as three pieces, indices 0 to 2,
						// which sendMsg takes as separate arguments.
						reqPhone = Common.getPhoneFragment(Common.getPhoneFormat(data.getReqPhone()));
						m_ims.sendMsg(data.getSeqNo(), data.getUserCode(), data.getDeptCode(),
								data.getReqName(), data.getCountry(),data.getCallPhone(),data.getCallName(),
								reqPhone[0], reqPhone[1], reqPhone[2],
								data.getMsg(),
								data.getReqDate(), data.getReqTime(),
								Configure.INTL_ENCODING);
					} catch (IOException ie) {
						m_log.error(ie);
						
						// A send failure stores result N with code -2, and the loop moves on to
						// the next message.
						row = m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -2, data.getSeqNo());
						
						if(row < 1)
							throw new SQLException(new StringBuilder("ACK UPDATE FAIL : : : SeqNo=")
							.append(data.getSeqNo())
							.append(" : : : Result=")
							.append("N")
							.append(" : : : Status=")
							.append(-2).toString());
						
						continue;
					}
					
					m_log.info(new StringBuilder("SEND SUCCESS : : : SeqNo=")
					.append(data.getSeqNo())
					.append(" : : : DstAddress=")
					.append(data.getCallPhone())
					.append(" : : : OrgAddress=")
					.append(data.getReqPhone()).toString());
					
					try {
						
						// Waits for the status report of the message just sent.
						sr = m_ims.ackMsg();
						
					} catch (TimeoutException te) {
						
						m_log.error(te);
						// On timeout the row keeps the Y and code 0 written before sending, and
						// the loop moves on to the next message.
						continue;
						
					} catch (IOException ie) {
						m_log.error(ie);
						
						// A read failure while waiting for the report stores result N with code
						// -3.
						row = m_db.updateSR("N", Common.getNowTime("yyyyMMddHHmmss"), -3, data.getSeqNo());
						
						if(row < 1)
							throw new SQLException(new StringBuilder("ACK UPDATE FAIL : : : SeqNo=")
							.append(data.getSeqNo())
							.append(" : : : Result=")
							.append("N")
							.append(" : : : Status=")
							.append(-3).toString());
						
						continue;
					}
					
					m_log.info(new StringBuilder("RECEIVED SR SUCCESS : : : SeqNo=")
					.append(sr.getMember())
					.append(" : : : Status=")
					.append(sr.getStatus())
					.toString());
					
					// Only a status exactly equal to "O" counts as success. Any other status gives
					// N.
					String result = sr.getStatus().equals("O") ? "Y" : "N";
					
					// The first status character is stored as its char code, so status "O" gives
					// ERRCODE 79 with result Y.
					row = m_db.updateSR(result, Common.getNowTime("yyyyMMddHHmmss"), sr.getStatus().charAt(0), data.getSeqNo());
					
					if(row < 1)
						throw new SQLException(new StringBuilder("ACK UPDATE FAIL : : : SeqNo=")
						.append(data.getSeqNo())
						.append(" : : : Result=")
						.append(result)
						.append(" : : : Status=")
						.append((int)sr.getStatus().charAt(0)).toString());
					
					// The connection is closed after a successful round trip. The next message
					// opens its own connection.
					m_ims.close();
				}
				
			} catch (InterruptedException ie) {
				m_log.error(ie);
				break;
			} catch (Exception e) {
				// Any other error closes both connections, logs, and waits one second before the
				// next pass. An interrupt during that wait ends the loop.
				m_ims.close();
				m_db.close();
				m_log.error(e);
				
				try {
					Thread.sleep(1000);
					continue;
				} catch (InterruptedException ie) {break;}
			}
		}
	}
	
	/**
	 * Supplies the SQL and connection URL that SenderDBManager's select, update and connect
	 * helpers run. dbType 1 to 4 selects MSSQL, MySQL, Oracle or Tibero.
	 */
	class DBHandler extends SenderDBManager 
	{
		/**
		 * Settings are copied from Configure when the handler is constructed, which happens once
		 * per init.
		 */
		private final String host       =   Configure.DB_HOST;
        private final String host_rac       =   Configure.DB_HOST_RAC;
        private final String loadBalanceFlag    =   Configure.ORACLE_RAC_LB_FLAG;
		private final int port          =   Configure.DB_PORT;
		private final String dbname     =   Configure.DB_DBNAME;
		private final String user       =   Configure.DB_USER;
		private final String password   =   Configure.DB_PASSWORD;
		
		private final String dataTable  =   Configure.DB_DATA_TABLE;
		
		private final int dbType        =   Configure.DB_TYPE;
		
		/**
		 * Filled in by initPstmtSelectReadyCount. It stays empty if dbType is outside 1 to 4.
		 */
		private String sqlSelectReadyCount = "";
		
		/** 대기 데이터 개수 조회 */
		@Override
		public ResultSet selectReadyCount() throws SQLException
		{
			// Runs the stored text through select rather than through a prepared statement.
			return select(sqlSelectReadyCount);
		}
		
		/** 전송 대상 데이터 조회 */
		@Override
		public ResultSet selectRecords() throws SQLException
		{
			return selectPreparedStatement("Select Records", getPstmtSelectRecords());
		}
		
		@Override
		public int updateSR(String result, String senttime, int errorcode, int seqno) throws SQLException
		{
			// Both overloads share one prepared UPDATE. Its parameters are result, sent time,
			// error code and SEQNO, in that order.
			PreparedStatement pstmt = getPstmtUpdateSR();
			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setInt(4, seqno);
			return updatePreparedStatement("Update SR", pstmt);
		}
		
		/**
		 * Used from run for rows whose SendPacketData could not be built, with SEQNO read as
		 * BigDecimal.
		 */
		public int updateSR(String result, String senttime, int errorcode, BigDecimal seqno) throws SQLException
		{
			PreparedStatement pstmt = getPstmtUpdateSR();
			pstmt.setString(1, result);
			pstmt.setString(2, senttime);
			pstmt.setInt(3, errorcode);
			pstmt.setBigDecimal(4, seqno);
			return updatePreparedStatement("Update SR", pstmt);
		}
		/**
		 * (오버라이드) 쿼리 초기화
		 * 대기 데이터 select 벤더별 쿼리
		 **/
		@Override
		protected void initPstmtSelectReadyCount() throws SQLException
		{
			switch(this.dbType)
			{
	        case 1: // MSSQL
	        	// With a positive SEND_LIMIT_DATE, only rows newer than now minus that many days
	        	// count. Rows whose REQTIME is all zeros are judged by INTIME and the rest by
	        	// REQTIME, comparing 14-character yyyyMMddHHmmss strings.
	        	if(Configure.SEND_LIMIT_DATE > 0)
	        	{
	        		// CONVERT style 111 gives yyyy/mm/dd and style 108 gives hh:mi:ss. Removing
	        		// '/' and ':' and joining the two yields the 14-character form used in the
	        		// comparison.
	        		this.sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ")
		        						.append(this.dataTable)
		        						.append(" WHERE ((REQTIME = '00000000000000' AND INTIME > ")
		        						.append("(replace(convert(varchar, dateadd(day,-").append(Configure.SEND_LIMIT_DATE)
		        						.append(",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-")
		        						.append(Configure.SEND_LIMIT_DATE)
		        						.append(",getdate()),108),':',''))) ")
		        						.append("OR (REQTIME != '00000000000000' AND REQTIME > ")
		        						.append("(replace(convert(varchar, dateadd(day,-").append(Configure.SEND_LIMIT_DATE)
		        						.append(",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-")
		        						.append(Configure.SEND_LIMIT_DATE)
		        						.append(",getdate()),108),':',''))) ) ")
		        						.append("AND RESULT='0' AND KIND='I'").toString();
	        	}
	        	else {
	        		this.sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ").append(this.dataTable)
	        		.append(" WHERE RESULT='0' AND KIND='I'")
	        		.toString();
	        	}
	            break;
	        case 2: // MySQL
	        	if(Configure.SEND_LIMIT_DATE > 0)
	        	{
	        		// NOW() - INTERVAL N DAY, formatted with %Y%m%d%H%i%s, yields the same
	        		// 14-character string.
	        		this.sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ")
	        						.append(this.dataTable)
	        						.append(" WHERE ((REQTIME = '00000000000000' AND INTIME > ")
	        						.append("CAST(DATE_FORMAT(NOW() - INTERVAL ")
	        						.append(Configure.SEND_LIMIT_DATE)
	        						.append(" DAY,'%Y%m%d%H%i%s') As char)) ")
	        						.append("OR (REQTIME != '00000000000000' AND REQTIME > ")
	        						.append("CAST(DATE_FORMAT(NOW() - INTERVAL ")
	        						.append(Configure.SEND_LIMIT_DATE)
	        						.append(" DAY,'%Y%m%d%H%i%s') As char)) ) ")
	        						.append("AND RESULT='0' AND KIND='I'")
	        						.toString();
	        	}
	        	else {
	        		this.sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ").append(this.dataTable)
	        		.append(" WHERE RESULT='0' AND KIND='I'")
	        		.toString();
	        	}
	            break;
	        case 3: // Oracle
	        case 4: // Tibero
	        	if(Configure.SEND_LIMIT_DATE > 0)
	        	{
	        		// sysdate minus N subtracts N days. to_char renders the result as
	        		// YYYYMMDDHH24MISS for the string comparison.
	        		this.sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ")
	           								.append(this.dataTable)
	           								.append(" WHERE ((REQTIME = '00000000000000' AND INTIME > ")
	           								.append("to_char(sysdate-").append(Configure.SEND_LIMIT_DATE)
	           								.append(",'YYYYMMDDHH24MISS')) ")
	           								.append("OR (REQTIME != '00000000000000' AND REQTIME > ")
	           								.append("to_char(sysdate-").append(Configure.SEND_LIMIT_DATE)
	           								.append(",'YYYYMMDDHH24MISS'))) ")
	           								.append("AND RESULT='0' AND KIND='I'")
	           								.toString();
	        	}
	        	else {
	        		this.sqlSelectReadyCount = new StringBuilder("SELECT COUNT(*) AS CNT FROM ").append(this.dataTable)
	        		.append(" WHERE RESULT='0' AND KIND='I'")
	        		.toString();
	        	}
	        	break;
			}
		}
		
		/** 
		 * (오버라이드) 쿼리 초기화 
		 * 대기 데이터 select 벤더별 쿼리
		 **/
		@Override
		protected void initPstmtSelectRecords() throws SQLException
		{
			// The WHERE clauses repeat those of the count query. Each vendor caps the batch at 100
			// rows, with TOP, LIMIT or ROWNUM.
			String sql = "";
			switch(this.dbType)
			{
	        case 1: // MSSQL
	        	sql = "SELECT";
				sql += " TOP 100 ";
				sql += "SEQNO, ";
				sql += "USERCODE, ";
				sql += "REQNAME, ";
				sql += "CALLNAME, ";
				sql += "REQPHONE, ";
				sql += "COUNTRY, ";
				sql += "CALLPHONE, ";
				sql += "MSG, ";
				sql += "REQTIME ";
				sql += "FROM " + this.dataTable + " ";
				if(Configure.SEND_LIMIT_DATE > 0)
				{
					sql = new StringBuilder(sql)
									.append("WHERE ((REQTIME = '00000000000000' AND INTIME > ")
									.append("(replace(convert(varchar, dateadd(day,-").append(Configure.SEND_LIMIT_DATE)
									.append(",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-")
									.append(Configure.SEND_LIMIT_DATE)
									.append(",getdate()),108),':',''))) ")
									.append("OR (REQTIME != '00000000000000' AND REQTIME > ")
									.append("(replace(convert(varchar, dateadd(day,-").append(Configure.SEND_LIMIT_DATE)
									.append(",getdate()),111),'/','') + replace(convert(varchar, dateadd(day,-")
									.append(Configure.SEND_LIMIT_DATE)
									.append(",getdate()),108),':',''))) ) ")
	        						.append("AND RESULT='0' AND KIND='I'").toString();
				}
				else {
					sql = new StringBuilder(sql)
	        		.append("WHERE RESULT='0' AND KIND='I'")
	        		.toString();
				}
				
	    		break;
	        case 2: // MySQL
	        	sql = "SELECT";
				sql += " ";
				sql += "SEQNO, ";
				sql += "USERCODE, ";
				sql += "REQNAME, ";
				sql += "CALLNAME, ";
				sql += "REQPHONE, ";
				sql += "COUNTRY, ";
				sql += "CALLPHONE, ";
				sql += "MSG, ";
				sql += "REQTIME ";
				sql += "FROM " + this.dataTable + " ";
				if(Configure.SEND_LIMIT_DATE > 0)
				{
					sql = new StringBuilder(sql)
									.append("WHERE ((REQTIME = '00000000000000' AND INTIME > ")
									.append("CAST(DATE_FORMAT(NOW() - INTERVAL ")
									.append(Configure.SEND_LIMIT_DATE)
									.append(" DAY,'%Y%m%d%H%i%s') As char)) ")
									.append("OR (REQTIME != '00000000000000' AND REQTIME > ")
									.append("CAST(DATE_FORMAT(NOW() - INTERVAL ")
									.append(Configure.SEND_LIMIT_DATE)
									.append(" DAY,'%Y%m%d%H%i%s') As char)) ) ")
	        						.append("AND RESULT='0' AND KIND='I'")
	        						.append(" LIMIT 100")
	        						.toString();
				}
				else {
					sql = new StringBuilder(sql)
	        		.append("WHERE RESULT='0' AND KIND='I'")
	        		.append(" LIMIT 100")
	        		.toString();
				}
	    		break;
	        case 3: // Oracle
	        case 4: // Tibero
	        	sql = "SELECT";
				sql += " ";
				sql += "SEQNO, ";
				sql += "USERCODE, ";
				sql += "REQNAME, ";
				sql += "CALLNAME, ";
				sql += "REQPHONE, ";
				sql += "COUNTRY, ";
				sql += "CALLPHONE, ";
				sql += "MSG, ";
				sql += "REQTIME ";
				sql += "FROM " + this.dataTable + " ";
				if(Configure.SEND_LIMIT_DATE > 0)
				{
					sql = new StringBuilder(sql)
									.append("WHERE ((REQTIME = '00000000000000' AND INTIME > ")
									.append("to_char(sysdate-").append(Configure.SEND_LIMIT_DATE)
									.append(",'YYYYMMDDHH24MISS')) ")
	        						.append("OR (REQTIME != '00000000000000' AND REQTIME > ")
	        						.append("to_char(sysdate-").append(Configure.SEND_LIMIT_DATE)
	        						.append(",'YYYYMMDDHH24MISS'))) ")
	        						.append("AND RESULT='0' AND KIND='I' AND ROWNUM <= 100")
	        						.toString();
				}
				else {
					sql = new StringBuilder(sql)
	        		.append("WHERE RESULT='0' AND KIND='I' AND ROWNUM <= 100")
	        		.toString();
				}
				break;
			}
			// The statement is prepared once and stored. selectRecords fetches it again through
			// getPstmtSelectRecords.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(sql);
			setPstmtSelectRecords(pstmt);
		}
		
		/** (오버라이드) 쿼리 초기화 전송결과 update */
		@Override
		protected void initPstmtUpdateSR() throws SQLException
		{
			// KIND='I' in the WHERE limits the update to the same kind of row that both selects
			// read.
			PreparedStatement pstmt = getDBConnection().createPreparedStatement(new StringBuilder("UPDATE ").append(this.dataTable)
					.append(" SET RESULT=?, SENTTIME=?, ERRCODE=?")
					.append(" WHERE KIND='I' AND SEQNO=?")
					.toString());
			setPstmtUpdateSR(pstmt);
		}
		
		/**
		 * (오버라이드) DB 접속
		 * DB 종류별(oracle/mysql/mssql/tibero) 접속 코드로 override 하여 사용함
		 */
		@Override
		protected void initConnection() throws SQLException, ClassNotFoundException, AlreadyConnectedException  
		{
			String uri = "";
			// Each case loads its JDBC driver class by name and then builds the URL.
			switch(this.dbType)
			{
		        case 1: // MSSQL
		            Class.forName( "com.microsoft.sqlserver.jdbc.SQLServerDriver" );
		            uri = new StringBuilder("jdbc:sqlserver://").append(this.host).append(":").append(this.port)
		                .append(";databaseName=").append(this.dbname).toString();                
		            break;
		        case 2: // MySQL
		            Class.forName( "com.mysql.jdbc.Driver" );
		            uri = new StringBuilder("jdbc:mysql://").append(this.host).append(":").append(this.port)
		                .append("/").append( this.dbname ).toString();
		            break;
		        case 3: // Oracle
		            Class.forName( "oracle.jdbc.driver.OracleDriver" );
		            uri = new StringBuilder("jdbc:oracle:thin:@")
		                .append(this.host).append(":")
		                .append(this.port).append(":")
		                .append(this.dbname).toString();
		            // When ORACLE_RAC_FLAG is "Y" in any letter case, the host:port:dbname URL is
		            // replaced by a descriptor. It lists host and host_rac on the same port, with
		            // failover on and load balancing taken from ORACLE_RAC_LB_FLAG.
		            if(Configure.ORACLE_RAC_FLAG != null && Configure.ORACLE_RAC_FLAG.equalsIgnoreCase("Y")) {
		            	Class.forName( "oracle.jdbc.driver.OracleDriver" );
		            			
		            	uri = new StringBuilder("jdbc:oracle:thin:@")
		            	.append("(DESCRIPTION=")
		            	.append("(FAIL_OVER=ON)")
		            	.append("(LOAD_BALANCE=").append(this.loadBalanceFlag).append(")")
		            	.append("(ADDRESS=(PROTOCOL=TCP)(HOST=").append(this.host).append(")(PORT=").append(this.port).append("))")
		            	.append("(ADDRESS=(PROTOCOL=TCP)(HOST=").append(this.host_rac).append(")(PORT=").append(this.port).append("))")
		            	.append("(CONNECT_DATA=(SERVICE_NAME=").append(this.dbname).append(")))")
		            	.toString();
		            	
		            }
		            break;
		        case 4: // Tibero
		            Class.forName( "com.tmax.tibero.jdbc.TbDriver" );
		            uri = new StringBuilder("jdbc:tibero:thin:@")
		                .append(this.host).append(":")
		                .append(this.port).append(":")
		                .append(this.dbname).toString();
		            break;
		    }
			// The URL, user and password go to the connection object returned by getDBConnection.
			getDBConnection().connect(uri, this.user, this.password);
		}

	}
}
