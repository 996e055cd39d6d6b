/*
 * Holds the parameters for one result query: user code, department code and sent time. Each value
 * is trimmed, and null becomes an empty string, so the getters never return null.
 */
package allelio.dbexe.receiver;

public class RequestPacketData {
	
	private String userCode;
	private String deptCode;
	private String sentTime;
	
	public RequestPacketData(String userCode, String deptCode, String sentTime) {
		this.userCode = userCode == null ? "" : userCode.trim();
		this.deptCode = deptCode == null ? "" : deptCode.trim();
		this.sentTime = sentTime == null ? "" : sentTime.trim();
	}
	
	public final String getUserCode() {
		return this.userCode;
	}
	
	public final String getDeptCode() {
		return this.deptCode;
	}
	
	public final String getSentTime() {
		return this.sentTime;
	}
	
}
