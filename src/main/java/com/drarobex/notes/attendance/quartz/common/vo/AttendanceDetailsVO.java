/*
 * Mutable holder for one attendance record. Its fields line up with the columns of the
 * kmeattendance table created in QuartzQueries. QuartzService.saveAttendanceDetails reads
 * getServerid from each instance before the list is passed to the database layer.
 */
package com.drarobex.notes.attendance.quartz.common.vo;

public class AttendanceDetailsVO {

	/**
	 * Fields are package-private. tagid and classid have no accessors here, so they can only be
	 * set by code in the same package and are otherwise read only by toString. soption has a
	 * setter but no getter.
	 */
	String peopleid;
	String status;
	String tagid;
	/**
	 * Stored as an int. CommonConstants defines 0 and 1 as sync-state values, and the
	 * SELECT_MIN_UNSYNCED_TIMESTAMPS query treats sync_f = 0 as not yet synced.
	 */
	int syncF;
	String cdate;
	String syncTs;
	String crteTs;
	String updtTs;
	/**
	 * QuartzService.saveAttendanceDetails collects this value from every record and passes the
	 * values to deleteAttendanceByServerIds before inserting the list.
	 */
	String serverid;
	/**
	 * QuartzQueries takes min(capturetime) over unsynced rows, so the stored text must sort in
	 * time order for that minimum to be the earliest time.
	 */
	String capturetime;
	String classid;
	int soption;
	
	
	
	public String getPeopleid() {
		return peopleid;
	}

	public void setPeopleid(String peopleid) {
		this.peopleid = peopleid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getSyncF() {
		return syncF;
	}

	public void setSyncF(int i) {
		this.syncF = i;
	}

	public String getCdate() {
		return cdate;
	}

	public void setCdate(String cdate) {
		this.cdate = cdate;
	}

	public String getSyncTs() {
		return syncTs;
	}

	public void setSyncTs(String syncTs) {
		this.syncTs = syncTs;
	}

	public String getCrteTs() {
		return crteTs;
	}

	public void setCrteTs(String crteTs) {
		this.crteTs = crteTs;
	}

	public String getUpdtTs() {
		return updtTs;
	}

	public void setUpdtTs(String updtTs) {
		this.updtTs = updtTs;
	}

	public String getServerid() {
		return serverid;
	}

	public void setServerid(String serverid) {
		this.serverid = serverid;
	}
	
	public String getCapturetime() {
		return capturetime;
	}

	public void setCapturetime(String capturetime) {
		this.capturetime = capturetime;
	}

    public void setSoption(int value) {
        this.soption = value;
    }

	/**
	 * Uses the database column names (sync_f, crte_ts and so on) rather than the field names, and
	 * includes tagid and classid, which have no getters.
	 */
	@Override
	public String toString() {
		return "AttendanceDetailsVO [tagid=" + tagid + ", peopleid="
				+ peopleid + ", status=" + status + ", sync_f=" + syncF
				+ ", cdate=" + cdate + ", sync_ts=" + syncTs + ", crte_ts="
				+ crteTs + ", updt_ts=" + updtTs + ", serverid=" + serverid
				+ ", capturetime=" + capturetime + ", classid=" + classid + ", soption=" + soption + "]";
	}
	
}
