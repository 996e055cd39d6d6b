/*
 * Holds one outgoing SMS record as read from the table. The constructor trims every string and
 * turns null into "" for text, "00000000" for the request date and "000000" for the request time,
 * so no getter returns null. Engine fills the department from Configure.DEPTCODE, not from the
 * row.
 */
package allelio.dbexe.sender.sms;

public class SendPacketData {
	
	private int seqNo;
	
	private String userCode;
	private String deptCode;
	private String reqName;
	private String callPhone;
	private String reqPhone;
	private String callName;
	private String msg;
	private String reqDate;
	private String reqTime;
	
	public SendPacketData(int seqNo,String userCode,String deptCode,String reqName,String callPhone,String reqPhone,String callName,String msg,String reqDate,String reqTime) {
		
		this.seqNo = seqNo;
		this.userCode = (userCode == null) ? "" : userCode.trim();
		this.deptCode = (deptCode == null) ? "" : deptCode.trim();
		this.reqName = (reqName == null) ? "" : reqName.trim();
		this.callPhone = (callPhone == null) ? "" : callPhone.trim();
		this.reqPhone = (reqPhone == null) ? "" : reqPhone.trim();
		this.callName = (callName == null) ? "" : callName.trim();
		this.msg = (msg == null) ? "" : msg.trim();
		// Zero-filled defaults keep the date at eight characters and the time at six.
		this.reqDate = (reqDate == null) ? "00000000" : reqDate.trim();
		this.reqTime = (reqTime == null) ? "000000" : reqTime.trim();
	}
	
	public final int getSeqNo() { return seqNo; }
	public final String getUserCode() { return userCode; }
	public final String getDeptCode() {return deptCode; }
	public final String getReqName() { return reqName; }
	public final String getCallPhone() { return callPhone; }
	public final String getReqPhone() { return reqPhone; }
	public final String getCallName() { return callName; }
	public final String getMsg() { return msg; }
	public final String getReqDate() { return reqDate; }
	public final String getReqTime() { return reqTime; }
}
