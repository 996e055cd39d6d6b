/*
 * Holds the three prepared statements a receiver engine uses and fixes the order in which they are
 * set up and torn down. initPrepared calls the three subclass hooks in turn, and each hook builds
 * a statement and stores it through its setter. closePrepared closes and clears all three.
 * Subclasses supply the queries through the abstract select and update methods.
 */
package allelio.dbexe.receiver;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import allelio.dbexe.common.SUREDBManager;

public abstract class ReceiverDBManager extends SUREDBManager {
	
	private PreparedStatement pstmtSelectReadyCount;
	private PreparedStatement pstmtSelectRecords;
	private PreparedStatement pstmtUpdateDR;
	
	
	protected void setPstmtSelectReadyCount(PreparedStatement pstmt) {
		this.pstmtSelectReadyCount = pstmt;
	}
	protected PreparedStatement getPstmtSelectReadyCount() {
		return pstmtSelectReadyCount;
	}
	
	protected void setPstmtSelectRecords(PreparedStatement pstmt) {
		this.pstmtSelectRecords = pstmt;
	}
	protected PreparedStatement getPstmtSelectRecords() {
		return pstmtSelectRecords;
	}
	
	protected void setPstmtUpdateDR(PreparedStatement pstmt) {
		this.pstmtUpdateDR = pstmt;
	}
	protected PreparedStatement getPstmtUpdateDR() {
		return pstmtUpdateDR;
	}

	/**
	 * 필요한 SQL 문을 PreparedStatement 로 생성하는 method..
	 * 
	 * @throws SQLException
	 */
	@Override
	protected void initPrepared() throws SQLException {
		initPstmtSelectReadyCount();
		initPstmtSelectRecords();
		initPstmtUpdateDR();
	}
	
	/**
	 * 생성된 PreparedStatement 를 close 해주는 method..
	 * 
	 */
	@Override
	protected void closePrepared() {
		// Each close sits in its own try, so a failure does not stop the others from closing. This
		// includes a null statement left by a hook that built none; the intl engine keeps its
		// count query as plain SQL.
		try { pstmtSelectReadyCount.close(); } catch(Exception ignore) {}
		try { pstmtSelectRecords.close(); } catch(Exception ignore) {}
		try { pstmtUpdateDR.close(); } catch(Exception ignore) {}
		
		pstmtSelectReadyCount = null;
		pstmtSelectRecords = null;
		pstmtUpdateDR = null;
	}
	
	public abstract ResultSet selectReadyCount() throws SQLException;
	
	public abstract ResultSet selectRecords() throws SQLException;

	public abstract int updateDR(String result, String recvtime, int errorcode, int member) throws SQLException;
	
	protected abstract void initPstmtSelectReadyCount() throws SQLException;
	
	protected abstract void initPstmtSelectRecords() throws SQLException;
	
	protected abstract void initPstmtUpdateDR() throws SQLException;

}
