/*
 * Holds one MMS send request: sender and recipient details, subject, message, a request time, a
 * file count and three file path slots. The constructor handles strings as the international
 * packet does: nulls become empty strings, or fourteen zeros for reqTime, and all other values are
 * trimmed. There are no setters, and the final getters return the stored values unchanged.
 */
package allelio.dbexe.sender.mms;

public class SendPacketData {
	private int seqNo;
	private String userCode;
	private String deptCode;
	private String reqName;
	private String callPhone;
	private String reqPhone;
	private String callName;
	private String subject;
	private String msg;
	private int fileCnt;
	private String filePath1;
	private String filePath2;
	private String filePath3;
	private String reqTime;
	
	/**
	 * Here callPhone comes before reqPhone, and reqTime comes before fileCnt and the file paths,
	 * unlike the field order. Most arguments are Strings, so a misordered call still compiles.
	 */
	public SendPacketData(int seqNo, String userCode, String deptCode, String reqName, String callPhone, String reqPhone, String callName, String subject, String msg, String reqTime, int fileCnt, String filePath1, String filePath2, String filePath3) {
		this.seqNo = seqNo;
		 
		this.userCode = (userCode == null) ? "" : userCode.trim();
		this.deptCode = (deptCode == null) ? "" : deptCode.trim();
		this.reqName = (reqName == null) ? "" : reqName.trim();
		this.callPhone = (callPhone == null) ? "" : callPhone.trim();
		this.reqPhone = (reqPhone == null) ? "" : reqPhone.trim(); 
		this.callName = (callName == null) ? "" : callName.trim(); 
		this.subject = (subject == null) ? "" : subject.trim(); 
		this.msg = (msg == null) ? "" : msg.trim(); 
		// A null reqTime becomes fourteen zeros in one field, whereas the international packet
		// keeps separate eight-digit date and six-digit time defaults.
		this.reqTime = (reqTime == null) ? "00000000000000" : reqTime.trim(); 
		// fileCnt is stored as given and is not checked against the paths: a count of 1 with all
		// three paths set is kept as is.
		this.fileCnt = fileCnt;
		// An unused slot reads as an empty string, never null, so callers should test for
		// emptiness rather than null.
		this.filePath1 = (filePath1 == null) ? "" : filePath1.trim(); 
		this.filePath2 = (filePath2 == null) ? "" : filePath2.trim(); 
		this.filePath3 = (filePath3 == null) ? "" : filePath3.trim(); 
	}
	
	public final int getSeqNo() {
		return seqNo;
	}
	
	public final String getUserCode() {
		return userCode;
	}
	
	public final String getDeptCode() {
		return deptCode;
	}
	
	public final String getReqName() {
		return reqName;
	}
	
	public final String getCallPhone() {
		return callPhone;
	}
	
	public final String getReqPhone() {
		return reqPhone;
	}
	
	public final String getCallName() {
		return callName;
	}
	
	public final String getSubject() {
		return subject;
	}
	
	public final String getMsg() {
		return msg;
	}
	
	public final int getFileCnt() {
		return fileCnt;
	}
	
	public final String getFilePath1() {
		return filePath1;
	}
	
	public final String getFilePath2() {
		return filePath2;
	}
	
	public final String getFilePath3() {
		return filePath3;
	}
	
	public final String getReqTime() {
		return reqTime;
	}
}
