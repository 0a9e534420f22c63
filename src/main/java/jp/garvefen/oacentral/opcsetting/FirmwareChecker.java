/*
 * Gathers the data needed to ask for firmware updates and reads the reply. The constructor fixes
 * the app-side values: the version, plus a three-letter language code and a four-digit region code
 * mapped from the device locale, each with a fallback. parseProductIds must run first; it fills
 * bodyInfo and firmwareList with hard code, firmware version and serial number taken from
 * dash-separated product IDs, and it reads the firmup mode. buildRequestXml then fills a template
 * with those values, the Wi-Fi MAC address and the current Tokyo time. parseFirmwareXml reads the
 * reply, keeps the license text, and puts the body entry in primaryFirmware and any other entry in
 * secondaryFirmware, each stamped with a hard code from the earlier parse.
 */
package jp.garvefen.oacentral.opcsetting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.garvefen.oacentral.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ファームウェアアップ機能クラス。<br>
 */
public class FirmwareChecker {

	/**
	 * ファームウェア情報
	 */
	public class FirmwareInfo {
		/** 型番 */
		private String modelName = "";
		/** ハードコード */
		private String hardCode = "";
		/** ファームウェアバージョン */
		private String firmwareVersion = "";
		/** 製造番号 */
		private String serialNo = "";
		/** ハードウェア種別(ボディ:E) */
		private String hardwareKind = "";
		/** ファイル名 */
		private String fileName = "";
		/** ファイルサイズ */
		private String fileSize = "";
		/** url */
		private String url = "";
		/** 詳細URL */
		private String detailUrl = "";
		/** バージョン */
		private String version = "";

		/** 詳細URL */
		public void setDetailUrl(String detailUrl) {
			this.detailUrl = detailUrl;
		}
		/** ファイル名 */
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
		/** ファイルサイズ */
		public void setFileSize(String fileSize) {
			this.fileSize = fileSize;
		}
		/** url */
		public void setUrl(String url) {
			this.url = url;
		}
		/** ハードウェア種別(ボディ:E) */
		public void setHardwareKind(String hardwareKind) {
			this.hardwareKind = hardwareKind;
		}
		/** ハードコード */
		public void setHardCode(String hardCode) {
			this.hardCode = hardCode;
		}
		/** 型番 */
		public void setModelName(String modelName) {
			this.modelName = modelName;
		}
		/** バージョン */
		public void setVersion(String version) {
			this.version = version;
		}
		/** 製造番号 */
		public void setSerialNo(String serialNo) {
			this.serialNo = serialNo;
		}
		/** ファームウェアバージョン */
		public void setFirmwareVersion(String FirmwareVersion) {
			this.firmwareVersion = FirmwareVersion;
		}

		/** 詳細URL */
		public String getDetailUrl() {
			return detailUrl;
		}
		/** ファイル名 */
		public String getFileName() {
			return fileName;
		}
		/** ファイルサイズ */
		public String getFileSize() {
			return fileSize;
		}
		/** url */
		public String getUrl() {
			return url;
		}
		/** ハードウェア種別(ボディ:E) */
		public String getHardwareKind() {
			return hardwareKind;
		}

		/** ハードコード */
		public String getHardCode() {
			return hardCode;
		}
		/** 型番 */
		public String getModelName() {
			return modelName;
		}
		/** バージョン */
		public String getVersion() {
			return version;
		}
		/** 製造番号 */
		public String getSerialNo() {
			return serialNo;
		}
		/** ファームウェアバージョン */
		public String getFirmwareVersion() {
			return firmwareVersion;
		}
	}

	/** 見込みアプリ言語:言語コード テーブル */
	private final static Map<String,String> LANGUAGE_CODES = new HashMap<String,String>();
	static {
		// Keys are the language codes returned by Locale.getLanguage. Any language missing here
		// falls back to ENU in the constructor.
		LANGUAGE_CODES.put("en", "ENU");
		LANGUAGE_CODES.put("ja", "JPN");
		LANGUAGE_CODES.put("fr", "FRA");
		LANGUAGE_CODES.put("es", "ESP");
	}
	/** 見込みカントリーコード:地域コード テーブル */
	private final static Map<String,String> REGION_CODES = new HashMap<String,String>();
	static {
		// Keys are the country codes returned by Locale.getCountry. Any other country falls back
		// to 0001 in the constructor.
		REGION_CODES.put("US", "0001");
		REGION_CODES.put("JP", "0081");
		REGION_CODES.put("CA", "0107");
	}
	/** コンテキスト */
	private Context context = null;

	/** アプリ名 */
	private String appName = "";
	/** アプリバージョン */
	private String appVersion = "";
	/** アプリ言語:言語コード */
	private String languageCode = "";
	/** アプリ地域コード */
	private String regionCode = "";
	/** ファームアップモード */
	private String firmupMode = "0x0001";
	/** ライセンス文 */
	private String licenseAgreement = "";
	/** ボディ情報 */
	private FirmwareInfo bodyInfo = new FirmwareInfo();
	/** レンズ等セット機材情報リスト */
	private List<FirmwareInfo> firmwareList = new ArrayList<FirmwareInfo>();

	/** プライマリファームウェア(ボディ) */
	private FirmwareInfo primaryFirmware = null;
	/** セカンダリファームウェア(レンズ等) */
	private FirmwareInfo secondaryFirmware = null;

	/** ボディ情報を返す */
	public FirmwareChecker.FirmwareInfo getBodyInfo() {
		// Returns the field itself, so values written later by parseProductIds are seen through
		// this reference.
		return bodyInfo;
	}
	/**
	 * ファームウェア情報のXMLをParseしライセンス文を取得する。<br>
	 *     primaryFirmwareにボディの、secondaryFirmwareにそれ以外のファームウェア情報を設定する。<br>
	 * @param xmlBytes XML(bytes)
	 */
	public void parseFirmwareXml(byte[] xmlBytes) {
		// Any parse, encoding or read error is printed and swallowed. Fields that were already set
		// keep their values, and the caller gets no signal.
		try {
			// 解析用のXmlPullParserを取得する.
			XmlPullParser parser = Xml.newPullParser();
			// XMLデータをxmlStr変数に入れる.
			String xmlStr = new String(xmlBytes, "UTF-8");
			parser.setInput(new StringReader(xmlStr));

			// Holds the entry between a firmware_info start tag and its end tag. Child tags seen
			// while this is null are read but discarded.
			FirmwareInfo currentFirmwareInfo = null;

			for (int eventType = parser.getEventType();
					 XmlPullParser.END_DOCUMENT != eventType;
					 eventType = parser.next()) {

				if (XmlPullParser.START_TAG == eventType) {
					// タグ名を取得
					String tagname = parser.getName();

					// ライセンス文
					if(tagname.equals("license_agreement")) {
						// nextText consumes the element's text and its end tag, so the loop's
						// next() continues after the element.
						licenseAgreement = parser.nextText();
					} else if(tagname.equals("firmware_info")) {
							// ファームウェア情報
							currentFirmwareInfo = new FirmwareInfo();
					} else if(tagname.equals("model_name")) {
						// 型番
						String modelName = parser.nextText();
						// Empty text never overwrites a field, which then keeps its default empty
						// string. The same rule applies to each field below.
						if(!modelName.isEmpty() && null != currentFirmwareInfo) {
							currentFirmwareInfo.setModelName(modelName);
						}
					} else if(tagname.equals("hardware_kind")) {
						// ハードウェア種別(ボディ:E)
						String hardCode = parser.nextText();
						if(!hardCode.isEmpty() && null != currentFirmwareInfo) {
							currentFirmwareInfo.setHardwareKind(hardCode);
						}
					} else if(tagname.equals("version")) {
						// バージョン
						String version = parser.nextText();
						if(!version.isEmpty() && null != currentFirmwareInfo) {
							currentFirmwareInfo.setVersion(version);
						}
					} else if(tagname.equals("file_name")) {
						// ファイル名
						String fileName = parser.nextText();
						if(!fileName.isEmpty() && null != currentFirmwareInfo) {
							currentFirmwareInfo.setFileName(fileName);
						}
					} else if(tagname.equals("file_size")) {
						// ファイルサイズ
						String fileSize = parser.nextText();
						if(!fileSize.isEmpty() && null != currentFirmwareInfo) {
							currentFirmwareInfo.setFileSize(fileSize);
						}
					} else if(tagname.equals("url")) {
						// URL
						String url = parser.nextText();
						if(!url.isEmpty() && null != currentFirmwareInfo) {
							currentFirmwareInfo.setUrl(url);
						}
					} else if(tagname.equals("detail_url")) {
						// 詳細URL
						String detailUrl = parser.nextText();
						if(!detailUrl.isEmpty() && null != currentFirmwareInfo) {
							currentFirmwareInfo.setDetailUrl(detailUrl);
						}
					}
					// Guard: if the parser already sits at the end of the document, the method
					// returns rather than calling next() again.
					if(XmlPullParser.END_DOCUMENT == parser.getEventType()) {
						// eventTypeがENDだったということは次のParserがない。脱出する。
						return;
					}
				} else if (XmlPullParser.END_TAG == eventType) {
					String name = parser.getName();
					// An entry is classified only at its closing tag, once all of its children
					// have been read.
					if(name.equals("firmware_info")) {
						// </firmware_info>
						if(null != currentFirmwareInfo) {
							String hardwareKind = currentFirmwareInfo.getHardwareKind();
							if(!hardwareKind.isEmpty()) {
								// A hardware_kind of E marks the body entry, and any other
								// non-empty kind becomes secondaryFirmware. If several entries
								// share a role, the last one wins.
								if(hardwareKind.equals("E")) {
									// ボディソフト情報を設定
									primaryFirmware = currentFirmwareInfo;
									// ハードコードはボディから取得した情報を設定。
									primaryFirmware.setHardCode(bodyInfo.getHardCode());
								} else {
									// レンズ等の情報を設定
									secondaryFirmware = currentFirmwareInfo;
									// ハードコードは取得済の機器情報を設定。
									FirmwareInfo firmInfo = firmwareList.get(0);
									// The secondary entry takes the hard code of the first lens
									// found by parseProductIds, so that list must already be
									// filled.
									secondaryFirmware.setHardCode(firmInfo.getHardCode());
								}
							} else {
								// 何もしない
							}
						}
						// Reset so that child tags appearing after this entry are ignored.
						currentFirmwareInfo = null;
					}
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	}

	/** レンズ等セット機材リスト */
	public List<FirmwareInfo> getFirmwareList() {
		return firmwareList;
	}
	/** ライセンス文 */
	public String getLicenseAgreement() {
		return licenseAgreement;
	}
	/** プライマリファームウェア(ボディ) */
	public FirmwareInfo getPrimaryFirmware() {
		return  primaryFirmware;
	}
	/** セカンダリファームウェア(レンズ等) */
	public FirmwareInfo getSecondaryFirmware() {
		return  secondaryFirmware;
	}

	/**
	 * ファームウェア情報の要求XMLを作成する。<br>
	 * 送信対象ボディー、レンズ情報はparseProductIdsで取得したものが送信対象となる。<br>
	 * @return 送信用XML
	 */
	public String buildRequestXml() {
		/** ファームアップXML(セットレンズなし) */
		final String REQ_FIRM_UPXML_LENSLESS =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		  "<firmware_demand>" +
		  "<revision>0001</revision>" +
		  "<mac_address>" +
		  "MAC_ADDRESS" +
		  "</mac_address>" +
		  "<time>" +
		  "TAG_REQ_DATETIME" +
		  "</time>" +
		  "<language>" +
		  "TAG_REQ_APP_LANG" +
		  "</language>" +
		  "<application>FWUT</application>" +
		  "<type>0000</type>" +
		  "<version>" +
		  "TAG_REQ_APP_VER" +
		  "</version>" +
		  "<os>Android</os>" +
		  "<country_code>" +
		  "TAG_REQ_APP_COUNTRY" +
		  "</country_code>" +
		  "<hardwares>" +
		    // ファームアップモード
		    "<firmup_mode>FIRMUP_MODE</firmup_mode>" +
		    "<hardware_info>" +
		      // ボディ情報
		      "<hard_code>" +
		      "TAG_REQ_BODY_HARD_CODE" +
		      "</hard_code>" +
		      "<firmware_version>" +
		      "TAG_REQ_BODY_FIRMWARE_VERSION" +
		      "</firmware_version>" +
		      "<serial_no>" +
		      "TAG_REQ_BODY_SERIAL_NO" +
		      "</serial_no>" +
		      "<default_languages><code>ENU</code></default_languages>" +
		    "</hardware_info>" +
		  "</hardwares>" +
		  "</firmware_demand>";

		/** ファームアップXML(セットレンズあり) */
		final String REQ_FIRM_UPXML_WITHLENS =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		  "<firmware_demand>" +
		  "<revision>0001</revision>" +
		  "<mac_address>" +
		  "MAC_ADDRESS" +
		  "</mac_address>" +
		  "<time>" +
		  "TAG_REQ_DATETIME" +
		  "</time>" +
		  "<language>" +
		  "TAG_REQ_APP_LANG" +
		  "</language>" +
		  "<application>FWUT</application>" +
		  "<type>0000</type>" +
		  "<version>" +
		  "TAG_REQ_APP_VER" +
		  "</version>" +
		  "<os>Android</os>" +
		  "<country_code>" +
		  "TAG_REQ_APP_COUNTRY" +
		  "</country_code>" +
		  "<hardwares>" +
		    // ファームアップモード
		    "<firmup_mode>FIRMUP_MODE</firmup_mode>" +
		    "<hardware_info>" +
		      // ボディ情報
		      "<hard_code>" +
		      "TAG_REQ_BODY_HARD_CODE" +
		      "</hard_code>" +
		      "<firmware_version>" +
		      "TAG_REQ_BODY_FIRMWARE_VERSION" +
		      "</firmware_version>" +
		      "<serial_no>" +
		      "TAG_REQ_BODY_SERIAL_NO" +
		      "</serial_no>" +
		      "<default_languages><code>ENU</code></default_languages>" +
		    "</hardware_info>" +
		    "<hardware_info>" +
		      // レンズ情報
		      "<hard_code>" +
		      "TAG_REQ_LENS_HARD_CODE" +
		      "</hard_code>" +
		      "<firmware_version>" +
		      "TAG_REQ_LENS_FIRMWARE_VERSION" +
		      "</firmware_version>" +
		      "<serial_no>" +
		      "TAG_REQ_LENS_SERIAL_NO" +
		      "</serial_no>" +
		    "</hardware_info>" +
		  "</hardwares>" +
		  "</firmware_demand>";

		// Placeholders in the chosen template are replaced one at a time with String.replace. The
		// firmup mode is stored as text, such as the default 0x0001, and is decoded by
		// Integer.decode and written in decimal, here 1.
		String strXml = null;

		// The with-lens template is chosen whenever parseProductIds found at least one lens. Only
		// the first lens is written into it below.
		if (firmwareList.isEmpty()) {
			// セットレンズなしの場合(firmwareList が空)
			strXml = REQ_FIRM_UPXML_LENSLESS;
		} else {
			// セットレンズありの場合
			strXml = REQ_FIRM_UPXML_WITHLENS;
		}
		//////////////////////////
		// MAC_ADDRESS の置き換え
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String macAddress = wifiInfo.getMacAddress();
		// macAddress の区切り文字を : => - へ変換
		if (macAddress != null) {
			// Colons become dashes, for example aa:bb:cc:dd:ee:ff becomes aa-bb-cc-dd-ee-ff.
			macAddress = macAddress.replace(":", "-");
		}

		// A null or empty address uses the fixed default in the else branch.
		if (TextUtils.isEmpty(macAddress) == false) {
			// macAddressあり
			strXml = strXml.replace("MAC_ADDRESS", macAddress);
		} else {
			// macAddressなしの場合には、"01-01-01-01-01-01" を設定
			strXml = strXml.replace("MAC_ADDRESS", "01-01-01-01-01-01");
		}
		////////////////////////////////
		// 現在日付(YYYYMMDDhhmmss形式) の置き換え
		Date d = new Date();
		// Calendarで日本時間を作成
		SimpleDateFormat simpleDateFormat =
				new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		// The timestamp is always formatted in Asia/Tokyo time, whatever the device zone, as 14
		// digits in yyyyMMddHHmmss form. The English locale keeps the digits ASCII.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		simpleDateFormat.setTimeZone(calendar.getTimeZone());

		strXml = strXml.replace("TAG_REQ_DATETIME", simpleDateFormat.format(calendar.getTime()));
		////////////////////////////////
		// 見込みアプリ言語コード の置き換え
		strXml = strXml.replace("TAG_REQ_APP_LANG", languageCode);
		////////////////////////////////
		// 見込みアプリバージョン の置き換え
		String revAppVersion = appVersion.replace(".", "");
		for(int idx = revAppVersion.length() ;
			    4 > idx ; idx++) {
			revAppVersion = revAppVersion + "0";
		}
		strXml = strXml.replace("TAG_REQ_APP_VER", revAppVersion);

		////////////////////////////////
		// 見込みカントリーコード の置き換え
		strXml = strXml.replace("TAG_REQ_APP_COUNTRY", regionCode);

		////////////////////////////////
		// ファームアップモード の置き換え
		strXml = strXml.replace(
				"FIRMUP_MODE", String.valueOf(Integer.decode(firmupMode)));

		////////////////////////////////////////////////////
		// 送信対象ボディー、レンズ情報の置き換え
		// (parseProductIdsで取得したものが送信対象となる)
		strXml = strXml.replace(
				"TAG_REQ_BODY_HARD_CODE",  bodyInfo.getHardCode());
		// Body values come from parseProductIds. If no body ID ever matched, they stay empty
		// strings.
		strXml = strXml.replace(
				"TAG_REQ_BODY_FIRMWARE_VERSION",  bodyInfo.getFirmwareVersion());
		strXml = strXml.replace(
				"TAG_REQ_BODY_SERIAL_NO",  bodyInfo.getSerialNo());

		if (firmwareList.isEmpty() == false) {
			// セットレンズが有り(先頭のレンズ)
			FirmwareInfo firmInfo = firmwareList.get(0);
			// Only the first lens in firmwareList is sent, even when several were parsed.
			strXml = strXml.replace(
					"TAG_REQ_LENS_HARD_CODE",  firmInfo.getHardCode());
			strXml = strXml.replace(
					"TAG_REQ_LENS_FIRMWARE_VERSION",  firmInfo.getFirmwareVersion());
			strXml = strXml.replace(
					"TAG_REQ_LENS_SERIAL_NO",  firmInfo.getSerialNo());
		}
		return strXml;
	}

	/**
	 * ProductIDのXMLをParseし、
	 * bodyInfoにボディ情報、firmwareListにレンズ機器情報を取得する<br>
	 * @param xmlBytes XML(bytes)
	 */
	public void parseProductIds(byte[] xmlBytes) {
		// Cleared first so that repeated calls do not accumulate lenses. bodyInfo and firmupMode
		// are not reset and keep their earlier values unless overwritten.
		firmwareList.clear();
		try {
			// 解析用のXmlPullParserを取得する.
			XmlPullParser parser = Xml.newPullParser();
			// XMLデータをxmlStr変数に入れる.
			String xmlStr = new String(xmlBytes, "UTF-8");
			parser.setInput(new StringReader(xmlStr));

			// These flags record whether a ProductID belongs under Body or Lens. They change only
			// on start tags, so a ProductID after a closing Lens tag still counts as a lens.
			boolean bodyFlag = false;
			boolean lensFlag = false;
			for (int eventType = parser.getEventType();
					 XmlPullParser.END_DOCUMENT != eventType;
					 eventType = parser.next()) {

				if (XmlPullParser.START_TAG == eventType) {
					// タグ名を取得
					String tagname = parser.getName();

					if(tagname.equals("Body")) {
						// ボディ情報
						bodyFlag = true;
						lensFlag = false;

					} else if(tagname.equals("Lens")) {
						// レンズ等セット機材
						lensFlag = true;
						bodyFlag = false;
					} else if(tagname.equals("ProductIDs")) {
						// 製品IDの上の階層
					} else if(tagname.equals("ProductID")) {
						// 製品ID
						String productIDs = parser.nextText();
						// Exactly three dash-separated parts are expected: hard code, firmware
						// version and serial number. A-B-C splits into 3 and is used, while A-B or
						// A-B-C-D is skipped. A limit of 0 drops trailing empty parts, so A-B-
						// yields only 2.
						String[] ids = productIDs.split("-", 0);
						if(bodyFlag && 3 == ids.length ) {
							bodyInfo.setHardCode(ids[0]);
							bodyInfo.setFirmwareVersion(ids[1]);
							bodyInfo.setSerialNo(ids[2]);
						}

						// Each valid lens ID adds one entry in document order. buildRequestXml and
						// parseFirmwareXml read only the first.
						if(lensFlag) {
							FirmwareInfo info = new FirmwareInfo();
							if( 3 == ids.length) {
								info.setHardCode(ids[0]);
								info.setFirmwareVersion(ids[1]);
								info.setSerialNo(ids[2]);
								firmwareList.add(info);
							}
						}
					} else if(tagname.equals("mode")) {
						// ファームアップモード
						firmupMode = parser.nextText();
					}

					if(XmlPullParser.END_DOCUMENT == parser.getEventType()) {
						// eventTypeがENDだったということは次のParserがない。脱出する。
						return;
					}
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * セットされたレンズ等の機材数を返す<br>
	 * ※ Primary/Secondary は機材数に含まない<br>
	 * @return セットされたレンズ等の機材数
	 */
	public int getFirmwareCount() {
		return firmwareList.size();
	}
	/**
	 * コンストラクタ
	 * @param context アプリコンテキスト
	 */
	public FirmwareChecker(Context context){
		// The context is kept for the Wi-Fi lookup in buildRequestXml.
		this.context = context ;
		// アプリ名
		Resources res = this.context.getResources();
		appName = res.getString(R.string.app_name);

		// アプリバージョン取得
		PackageManager pm = this.context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			// If the package lookup fails, appVersion stays empty and buildRequestXml pads it to
			// 0000.
			appVersion = packageInfo.versionName;

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// アプリ言語:言語コード
		// 言語コード取得
		String languageCd = res.getConfiguration().locale.getLanguage();
		// A French locale gives fr and maps to FRA. A language with no entry gets null and falls
		// back to ENU.
		languageCode = LANGUAGE_CODES.get(languageCd);
		if(null == languageCode || languageCode.isEmpty()) {
			// 言語コードがない場合には、"ENU"を設定
			languageCode = "ENU";
		}
		// 地域コード取得
		String countryCd = res.getConfiguration().locale.getCountry();
		// JP maps to 0081. A locale with no country gives an empty string, gets null and falls
		// back to 0001.
		regionCode = REGION_CODES.get(countryCd);
		if(null == regionCode || regionCode.isEmpty()) {
			// 地域コードがない場合には、USを設定
			regionCode = "0001";
		}

		// アプリ情報の表示
		String appInfo;
		appInfo =  "FirmupInfo アプリ名=" +  appName;
		appInfo =  "FirmupInfo アプリバージョン=" +  appVersion;
		appInfo =  "FirmupInfo アプリ言語=" +  languageCode;
		appInfo =  "FirmupInfo アプリ地域=" +  regionCode;
	}
}
