/*
 * Serializable carrier for one audit-log record: the user, the operation and its time, and the
 * bill and business object that were changed, with the changed content and fields. Values arrive
 * through the constructors or the setters. Of all the setters, only setModifycontent alters its
 * input. It normalises a leading newline-tab layout and then passes the result through
 * StringUtil.substring with 255.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.Date;

import kd.bos.mc.common.utils.StringUtil;

public class AuditLogInfo implements Serializable{

	/**
	 * Keeping this value unchanged lets previously serialized instances be read back after
	 * compatible changes to the class.
	 */
	private static final long serialVersionUID = 2856241859848476234L;
	
	/**
	 * 表ID
	 */
	private Long id;
	/**
	 * 用户ID
	 */
	private String userid;

	/**
	 * 类型名
	 */
	private String opname;

	/**
	 * 动作名称
	 */
	private String opdesc;
	/**
	 * 时间
	 */
	private Date opdate;

	/**
	 * 修改的单据编号
	 */
	private String modifybillno;
	/**
	 * 修改的单据的业务对象名字
	 */
	private String bizobjname;
	private String modifybillid;
	private String modifycontent;
	private String modifycontentTag;
	private String modifyfields;
	private String clienttype;
	private String bizobjnumber;
	
	public AuditLogInfo() {
	}
	
	/**
	 * Sets only the bill id and the business object number; every other field stays null.
	 */
	public AuditLogInfo(String modifybillid,String bizobjnumber) {
		this.modifybillid = modifybillid;
		this.bizobjnumber = bizobjnumber;
	}
	
	/**
	 * Stores each argument as given. Unlike setModifycontent, this constructor applies no
	 * newline-tab handling and no StringUtil.substring to modifycontent.
	 */
	public AuditLogInfo(Long id, String userid, String opname, String opdesc, Date opdate, String modifybillno,
			String bizobjname, String modifybillid, String modifycontent, String modifycontentTag, String modifyfields,
			String clienttype, String bizobjnumber) {
		super();
		this.id = id;
		this.userid = userid;
		this.opname = opname;
		this.opdesc = opdesc;
		this.opdate = opdate;
		this.modifybillno = modifybillno;
		this.bizobjname = bizobjname;
		this.modifybillid = modifybillid;
		this.modifycontent = modifycontent;
		this.modifycontentTag = modifycontentTag;
		this.modifyfields = modifyfields;
		this.clienttype = clienttype;
		this.bizobjnumber = bizobjnumber;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getOpname() {
		return opname;
	}

	public void setOpname(String opname) {
		this.opname = opname;
	}

	public String getOpdesc() {
		return opdesc;
	}

	public void setOpdesc(String opdesc) {
		this.opdesc = opdesc;
	}

	public Date getOpdate() {
		return opdate;
	}

	public void setOpdate(Date opdate) {
		this.opdate = opdate;
	}

	public String getModifybillno() {
		return modifybillno;
	}

	public void setModifybillno(String modifybillno) {
		this.modifybillno = modifybillno;
	}

	public String getBizobjname() {
		return bizobjname;
	}

	public void setBizobjname(String bizobjname) {
		this.bizobjname = bizobjname;
	}

	public String getModifybillid() {
		return modifybillid;
	}

	public void setModifybillid(String modifybillid) {
		this.modifybillid = modifybillid;
	}

	public String getModifycontent() {
		return modifycontent;
	}

	/**
	 * Example: "\n\ta\n\tb" becomes "\na\nb" after replace, because every "\n\t" is replaced and
	 * not only the first. substring(1) then drops the leading newline, giving "a\nb". A null
	 * argument throws NullPointerException at startsWith.
	 */
	public void setModifycontent(String modifycontent) {
		// 只有在modifycontent以\n\t开头的情况去替换成\n
		if(modifycontent.startsWith("\n\t"))
			modifycontent=modifycontent.replace("\n\t","\n").substring(1);
		// Runs for every value, including ones that did not start with "\n\t".
		this.modifycontent = StringUtil.substring(modifycontent, 255);
	}

	public String getModifycontentTag() {
		return modifycontentTag;
	}

	public void setModifycontentTag(String modifycontentTag) {
		this.modifycontentTag = modifycontentTag;
	}

	public String getModifyfields() {
		return modifyfields;
	}

	public void setModifyfields(String modifyfields) {
		this.modifyfields = modifyfields;
	}

	public String getClienttype() {
		return clienttype;
	}

	public void setClienttype(String clienttype) {
		this.clienttype = clienttype;
	}

	public String getBizobjnumber() {
		return bizobjnumber;
	}

	public void setBizobjnumber(String bizobjnumber) {
		this.bizobjnumber = bizobjnumber;
	}
}
