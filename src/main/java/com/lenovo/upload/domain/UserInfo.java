/*
 * Plain holder of a tester's profile with no logic of its own. gender, languageStyle, isp and
 * phoneModel have setters but no getters, so Java code only writes them and only Gson's field
 * access reads them back.
 */
package com.lenovo.upload.domain;

/**
 * 测试用户信息. Gson turns it into the JSON sent to the collection server and kept by UserUtil,
 * so the field names are the JSON keys.
 */
public class UserInfo {

	private String id; // 设备id
	private String userName;
	private String age;
	/**
	 * The text kept beside genderType; nothing here keeps the two in step, so callers must set
	 * both.
	 */
	private String gender;
	private int genderType; // 所选性别RadioButton的id
	private String languageStyle;
	/**
	 * The JSON key keeps this spelling, so renaming the field changes the key in stored and sent
	 * data.
	 */
	private int lanuageStyleType; // 方言在user_language_area中的位置
	private String testAdd; // 所在城市
	private String isp;
	private String phoneModel;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public int getGenderType() {
		return genderType;
	}

	public void setGenderType(int genderType) {
		this.genderType = genderType;
	}

	public void setLanguageStyle(String languageStyle) {
		this.languageStyle = languageStyle;
	}

	public int getLanuageStyleType() {
		return lanuageStyleType;
	}

	public void setLanuageStyleType(int lanuageStyleType) {
		this.lanuageStyleType = lanuageStyleType;
	}

	public String getTestAdd() {
		return testAdd;
	}

	public void setTestAdd(String testAdd) {
		this.testAdd = testAdd;
	}

	public void setIsp(String isp) {
		this.isp = isp;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}
}
