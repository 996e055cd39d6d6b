/*
 * Holds the three prepared statements the batch cycle reuses and sets the contract a concrete
 * batch database handler must fill in. Subclasses build each statement through the initPstmt
 * hooks, which initPrepared calls in a fixed order, and they supply the update, move and delete
 * operations the batch engine runs each pass. The getters return null until initPrepared has run,
 * and closePrepared releases the statements.
 */
package allelio.dbexe.batch;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import allelio.dbexe.common.SUREDBManager;

public abstract class BatchDBManager extends SUREDBManager
{
	private PreparedStatement pstmtUpdateReserved;
	private PreparedStatement pstmtUpdateNonDR;
	private PreparedStatement pstmtUpdateComplete;

	// sets and gets...

	protected void setPstmtUpdateReserved(
			PreparedStatement pstmt)
    {
    	this.pstmtUpdateReserved = pstmt;
    }
    protected PreparedStatement getPstmtUpdateReserved()
    {
    	return this.pstmtUpdateReserved;
    }
	protected void setPstmtUpdateNonDR(
    		PreparedStatement pstmt)
    {
    	this.pstmtUpdateNonDR = pstmt;
    }
    protected PreparedStatement getPstmtUpdateNonDR()
    {
    	return this.pstmtUpdateNonDR;
    }
    protected void setPstmtUpdateComplete(
    		PreparedStatement pstmt)
    {
    	this.pstmtUpdateComplete = pstmt;
    }
    protected PreparedStatement getPstmtUpdateComplete()
    {
    	return this.pstmtUpdateComplete;
    }
	
    // overrides...
    
	@Override
	protected void initPrepared() 
			throws SQLException 
	{
		initPstmtUpdateReserved();
		initPstmtUpdateNonDR();
		initPstmtUpdateComplete();
	}
	
	@Override
	protected void closePrepared() 
	{
		try 
		{
			// Each close sits in its own try, so a null or failing statement does not stop the
			// others from closing; the fields are then cleared, so a later initPrepared starts
			// from fresh statements.
			pstmtUpdateReserved.close();
		} 
		catch (Exception ignore) {}
		
		try 
		{
			pstmtUpdateNonDR.close();
		} 
		catch (Exception ignore) {}
		
		try 
		{
			pstmtUpdateComplete.close();
		} 
		catch (Exception ignore) {}
		
		pstmtUpdateReserved = null;
		pstmtUpdateNonDR = null;
		pstmtUpdateComplete = null;
	}

	// abstracts...

	public abstract int updateReserved(
			String minTime, 
			String nowTime) 
					throws SQLException;
	
	public abstract int updateNonDR(
			String minTime) 
					throws SQLException;
	
	public abstract int updateComplete() 
			throws SQLException;
	
	/**
	 * Implementations return the number of rows copied; the engine calls deleteComplete only when
	 * this count is positive.
	 */
	public abstract int moveComplete(
			String logTable, 
			String kind) 
			throws SQLException;
	
	public abstract int deleteComplete(
			String kind) 
			throws SQLException;
	
	protected abstract void initPstmtUpdateReserved() 
			throws SQLException;
	
	protected abstract void initPstmtUpdateNonDR() 
			throws SQLException;
	
	protected abstract void initPstmtUpdateComplete() 
			throws SQLException;
}
