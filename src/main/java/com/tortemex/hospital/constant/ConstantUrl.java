/*
 * Path constants for server pages and endpoints, each appended to BASE by callers, as RegActivity
 * does with BASE + REG. MEDATA already holds BASE, so prefixing it again would double the host.
 * INFO ends in "?cid=" so the caller appends the id, e.g. INFO + "1001" gives
 * "/app/info?cid=1001"; DETAIL takes the QSID separately.
 */
package com.tortemex.hospital.constant;

/**
 * 服务器地址与各页面、接口的路径（以"/"开头，接在BASE之后）
 */
public class ConstantUrl {

	/** 服务器地址：本机的服务器替身（见README） */
	public static final String BASE = "http://localhost:8080";

	/** 登录页 */
	public static final String LOGIN = "/login.html";
	/** 注册页 */
	public static final String REG = "/reg.html";
	/** 最新版本 */
	public static final String UPLOAD = "/app/version";
	/** 首页新闻 */
	public static final String HOME = "/app/news";
	/** 新闻详情，后接QSID */
	public static final String DETAIL = "/news/detail.html";
	/** 条形码 */
	public static final String GHBHBarCode = "/barcode.html";
	/** 用户信息，后接cid */
	public static final String INFO = "/app/info?cid=";
	/** 个人数据（完整地址） */
	public static final String MEDATA = BASE + "/app/medata";
	/** 退出登录 */
	public static final String DELCOOKIE = "/app/delcookie";
	/** 登记个推clientId */
	public static final String GETUICLIENT = "/app/getuiclient";
	/** 个人资料 */
	public static final String MYDATA = "/mydata.html";

	/** 侧滑菜单：派单、接单、我的订单、我的小金库 */
	public static final String SLIDEMENU_1 = "/sendorders.html";
	/**
	 * The side menu rows open SLIDEMENU_1 to SLIDEMENU_4 in this order, as HomeTest checks row by
	 * row.
	 */
	public static final String SLIDEMENU_2 = "/receiveorders.html";
	public static final String SLIDEMENU_3 = "/myorders.html";
	public static final String SLIDEMENU_4 = "/fund.html";

	/** 常见病 */
	public static final String YUYUE = "/yuyue.html";
	/**
	 * These continue the common-disease pages after YUYUE, which HomeTest expects position 0 of
	 * CommonDiseaseFragment to open.
	 */
	public static final String GUAHAO = "/guahao.html";
	public static final String JIAOFEI = "/jiaofei.html";
	public static final String CHUFANG = "/chufang.html";
	public static final String HUAYAN = "/huayan.html";
	public static final String YingXiangDangAn = "/yingxiangdangan.html";
	public static final String QiTaJianCha = "/qitajiancha.html";
	public static final String JiuZhenPingJia = "/jiuzhenpingjia.html";

	/** 挂号 */
	public static final String MINGYI = "/mingyi.html";
	/**
	 * HomeTest expects position 2 of RegistrationFragment to open YUYUEGUAHAO.
	 */
	public static final String DANGRI = "/dangri.html";
	public static final String YUYUEGUAHAO = "/yuyueguahao.html";
	public static final String MENTE = "/mente.html";
	public static final String HUAKA = "/huaka.html";
	public static final String PAIDUI = "/paidui.html";
	public static final String QGAUHAO = "/qguahao.html";

	/** 专病 */
	public static final String TANGNIAOBING = "/tangniaobing.html";
	/**
	 * With TANGNIAOBING and XINZANGBING these are the special-disease pages, listed in the same
	 * order in SpecialDiseaseFragment's PAGES.
	 */
	public static final String GAOXUEYA = "/gaoxueya.html";
	public static final String XINZANGBING = "/xinzangbing.html";
}
