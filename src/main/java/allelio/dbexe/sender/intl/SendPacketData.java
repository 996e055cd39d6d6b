/*
 * Holds one international send request, with sequence number, user and department codes, requester
 * and recipient details, country, message and request date and time. The constructor normalizes
 * every string argument: a null date becomes eight zeros, a null time becomes six zeros, any other
 * null becomes an empty string, and non-null values are trimmed. There are no setters, and the
 * final getters return the stored values unchanged, so callers never see null.
 */
package allelio.dbexe.sender.intl;

public class SendPacketData {
	private int seqNo;
	private String userCode;
	private String deptCode;
	private String reqName;
	private String reqPhone;
	private String callName;
	private String country;
	private String callPhone;
	private String msg;
	private String reqDate;
	private String reqTime;
	
	/**
	 * The parameter order differs from the field order only in that reqName and reqPhone come
	 * before callName, and all of these are Strings, so swapping arguments still compiles.
	 */
	public SendPacketData(int seqNo, String userCode, String deptCode, String reqName, String reqPhone, String callName, String country, String callPhone, String msg, String reqDate, String reqTime) {
		// seqNo is a primitive int, so it is stored as given with no null handling or range check.
		this.seqNo = seqNo;
		 
		this.userCode = (userCode == null) ? "" : userCode.trim();
		this.deptCode = (deptCode == null) ? "" : deptCode.trim();
		this.reqName = (reqName == null) ? "" : reqName.trim();
		this.reqPhone = (reqPhone == null) ? "" : reqPhone.trim(); 
		this.callName = (callName == null) ? "" : callName.trim(); 
		this.country = (country == null) ? "" : country.trim(); 
		this.callPhone = (callPhone == null) ? "" : callPhone.trim(); 
		this.msg = (msg == null) ? "" : msg.trim(); 
		// Unlike the other fields, a null date or time gets a zero-filled default rather than an
		// empty string.
		this.reqDate = (reqDate == null) ? "00000000" : reqDate.trim(); 
		this.reqTime = (reqTime == null) ? "000000" : reqTime.trim(); 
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
	
	public final String getReqPhone() {
		return reqPhone;
	}
	
	public final String getCallName() {
		return callName;
	}
	
	public final String getCountry() {
		return country;
	}
	
	public final String getCallPhone() {
		return callPhone;
	}
	
	public final String getMsg() {
		return msg;
	}
	
	public final String getReqDate() {
		return reqDate;
	}
	
	public final String getReqTime() {
		return reqTime;
	}
}
