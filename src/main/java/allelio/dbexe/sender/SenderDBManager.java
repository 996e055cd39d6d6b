/*
 * Holds the three prepared statements a sender uses on its database: counting ready records,
 * selecting records, and updating a send result. Subclasses build each statement in the abstract
 * init hooks and can store it through the protected setters. initPrepared runs the hooks in a
 * fixed order, and closePrepared closes all three statements and clears them.
 */
package allelio.dbexe.sender;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import allelio.dbexe.common.SUREDBManager;

public abstract class SenderDBManager extends SUREDBManager {

    private PreparedStatement pstmtSelectReadyCount = null;
    private PreparedStatement pstmtSelectRecords = null;
    private PreparedStatement pstmtUpdateSR = null;

    protected void setPstmtSelectReadyCount(PreparedStatement pstmt){
        pstmtSelectReadyCount = pstmt;
    }

    protected PreparedStatement getPstmtSelectReadyCount(){
        return pstmtSelectReadyCount;
    }

    protected void setPstmtSelectRecords(PreparedStatement pstmt){
        pstmtSelectRecords = pstmt;
    }

    protected PreparedStatement getPstmtSelectRecords(){
        return pstmtSelectRecords;
    }

    protected void setPstmtUpdateSR(PreparedStatement pstmt){
        pstmtUpdateSR = pstmt;
    }

    protected PreparedStatement getPstmtUpdateSR(){
        return pstmtUpdateSR;
    }

    protected void initPrepared() throws SQLException {
        // setting sql query
        initPstmtSelectReadyCount();
        // If an earlier init hook throws, the later hooks never run, so their fields stay as they
        // were.
        initPstmtSelectRecords();
        initPstmtUpdateSR();
    }

    protected void closePrepared(){
        // closing sql query.
        try{pstmtSelectReadyCount.close();}catch(Exception ex){}
        // Each close has its own try block, so a null field or a failed close does not skip the
        // others.
        try{pstmtSelectRecords.close();}catch(Exception ex){}
        try{pstmtUpdateSR.close();}catch(Exception ex){}

        // The fields are cleared after closing, so the getters return null rather than closed
        // statements until initPrepared runs again.
        pstmtSelectReadyCount = null;
        pstmtSelectRecords = null;
        pstmtUpdateSR = null;
    }

    protected abstract void initPstmtSelectReadyCount() throws SQLException;
    protected abstract void initPstmtSelectRecords() throws SQLException;
    protected abstract void initPstmtUpdateSR() throws SQLException;

    public abstract ResultSet selectReadyCount() throws SQLException;
    public abstract ResultSet selectRecords() throws SQLException;

    public abstract int updateSR(String sendTime, String sendKey, int sendResult, int statusCode) throws SQLException;
}
