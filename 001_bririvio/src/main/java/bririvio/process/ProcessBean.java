/*
 * Holds one process record with a getter and setter for each field: ids, type, host name and
 * address, a use flag, two port numbers, a memo, and date strings.
 */
package bririvio.process;

import bririvio.template.InnerMsg;

public class ProcessBean extends InnerMsg {
	/**
	 * String fields start as the empty string, not null, so their getters return "" until set.
	 */
	private String pid    = "";
	private String pType  = "";
	private String hostNm = "";
	private String hostIp = "";
	/**
	 * Defaults to false; ProcessMain.checkProcess refuses to start when a bean is registered and
	 * this flag is false.
	 */
	private boolean  useStatus;
	/**
	 * Both ports default to 0 until set.
	 */
	private int      svcPort;
	private int      infPort;
	private String memo   = "";
	/**
	 * Dates are held as plain strings, and no format is checked here.
	 */
	private String dtReg = "";
	private String dtUpdate = "";
	private String checkDt = "";
	private String dbGrpId = "";

	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getPType() {
		return pType;
	}
	public void setPType(String pType) {
		this.pType = pType;
	}
	public String getHostNm() {
		return hostNm;
	}
	public void setHostNm(String hostNm) {
		this.hostNm = hostNm;
	}
	public String getHostIp() {
		return hostIp;
	}
	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}
	public boolean isUseStatus() {
		return useStatus;
	}
	public void setUseStatus(boolean useStatus) {
		this.useStatus = useStatus;
	}
	public int getSvcPort() {
		return svcPort;
	}
	public void setSvcPort(int svcPort) {
		this.svcPort = svcPort;
	}
	public int getInfPort() {
		return infPort;
	}
	public void setInfPort(int infPort) {
		this.infPort = infPort;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getDtReg() {
		return dtReg;
	}
	public void setDtReg(String dtReg) {
		this.dtReg = dtReg;
	}
	public String getDtUpdate() {
		return dtUpdate;
	}
	public void setDtUpdate(String dtUpdate) {
		this.dtUpdate = dtUpdate;
	}
	public String getCheckDt() {
		return checkDt;
	}
	public void setCheckDt(String checkDt) {
		this.checkDt = checkDt;
	}
	public String getDbGrpId() {
		return dbGrpId;
	}
	public void setDbGrpId(String dbGrpId) {
		this.dbGrpId = dbGrpId;
	}
}
