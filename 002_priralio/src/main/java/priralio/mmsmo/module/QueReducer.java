/*
 * Takes accepted MMS MO sockets from the shared queue one at a time, reads an MM7 delivery request
 * over each, and answers with a DeliveryRes status code. The SOAP XML part is unmarshalled into an
 * Envelope. Image, audio and video parts are saved as files under a yyyyMM/dd/HH folder. The
 * message fields and per-file CONTENTn_* values are collected in mParams and inserted with the
 * insert_mo_into_mo_table query. mNet, mEnvelop, mContentList, mParams and mFilenames hold the
 * current message's state and are overwritten for each socket. A failed insert or a lost DB
 * connection moves the worker to ABNORMAL, where it retries statement setup every 5 seconds.
 */
package priralio.mmsmo.module;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.common.db.field.MMSMODBField;
import priralio.common.log.Log;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.mmsmo.api.Attachement;
import priralio.mmsmo.api.LGUMOMM7Packet;
import priralio.mmsmo.soap.bean.Envelope;

import bririvio.html.elements.Node;
import bririvio.html.elements.TextNode;
import bririvio.html.lexer.Lexer;
import bririvio.mime.MimeMap;
import bririvio.queue.Que;
import bririvio.sql.FieldInfo;
import bririvio.template.Statex;
import bririvio.util.Base64;
import bririvio.util.Filex;
import bririvio.util.Timex;
import bririvio.util.Util;

/**
 * MO 큐에서 소켓을 꺼내 MM7 메시지를 수신하고, 콘텐츠를 파일로 저장한 뒤 DB에 기록한다.
 */
public class QueReducer extends Statex implements Runnable {
	public DBLogic mDBLogic = null;
	HashMap<String, String> mParams = new HashMap<String, String>();
	/**
	 * Starts with no socket so getLastUsedTime works before the first message. It is replaced for
	 * every popped socket.
	 */
	public LGUMOMM7Packet mNet = new LGUMOMM7Packet(null);
	Que<Socket> mMoQueue = null;
	String mFileRoot = null;
	String mFilenames;
	MimeMap mMimeMap = null;

	public QueReducer(String name) {
		setName(name);
		mMoQueue = ResourceManager.getMOQue("mo", "mms");
		mDBLogic = DBLogicFactory.getDBLogic(1);

		Log.getLogx("sys").info("MMSMOReducer=[{}] starts.", getName());
		// An empty MMSMO_FILE_PATH falls back to HOME_DIR/mmsmofile as the root for saved content
		// files.
		mFileRoot = ConfigInfo.MMSMO_FILE_PATH.length() == 0 ? ConfigInfo.HOME_DIR + File.separator + "mmsmofile" : ConfigInfo.MMSMO_FILE_PATH;

		// A working parser starts the worker in ABNORMAL, so doAbnormal sets up DB statements
		// before any socket is served. A parser that fails to initialise stops the worker.
		if (initXmlParser()) {
			setStatus(ABNORMAL);
		} else {
			setStatus(REQUEST_STOP);
		}

		String mime_file = ConfigInfo.HOME_DIR + File.separator + "conf"
				+ File.separator + "mms" + File.separator + "mime.xml";
		mMimeMap = new MimeMap();
		// The mime.xml file is optional. Only a file that is present but fails to load stops the
		// worker.
		if (Filex.isFile(mime_file) == true) {
			if (MimeMap.reloadFromFile(mime_file) < 0) {
				Log.getLogx("sys").error("[N-3002]can't load mime file=[{}]", mime_file);
				setStatus(REQUEST_STOP);
			} else {
				Log.getLogx("sys").info("load mime fail.");
			}
		}
	}

	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	Unmarshaller mXmlParser = null;
	Envelope mEnvelop = null;

	boolean initXmlParser() {
		try {
			JAXBContext context = JAXBContext.newInstance(Envelope.class);
			mXmlParser = context.createUnmarshaller();
			return true;
		} catch (Exception e) {
			Log.getLogx("sys").error("[N-3002]can't init xml parser. err=[{}]", e);
			return false;
		}
	}

	public void run() {
		startStatex();
	}

	Hashtable<String, String> mData = null;
	List<Attachement> mContentList = new ArrayList<Attachement>();

	public void doNormal() {
		Socket sock = null;
		// Even with an empty queue the DB connection is checked, so an idle worker still notices a
		// lost connection and moves to ABNORMAL.
		sock = mMoQueue.pop();
		if (sock == null) {
			if (mDBLogic.checkConnection()) {
				Util.sleep(1000);
			} else {
				setStatus(ABNORMAL);
			}
			return;
		}

		mNet = new LGUMOMM7Packet(sock);
		handlePacket();
		// The socket is closed once handlePacket returns, whichever reply was sent.
		mNet.close();
	}

	void handlePacket() {
		int n_res = mNet.waitMessage();
		// No valid delivery request was read and nothing is parsed yet, so the reply uses a fixed
		// transaction id.
		if (n_res < 0) {
			Log.getLogx("sys").debug("invalid message type=[{}] err=[{}]", n_res, mNet.getErrMsg());
			mNet.DeliveryRes("1234", "2001", "invalid delivery req");
			return;
		}

		if (parseXml() < 0) {
			mNet.DeliveryRes("1234", "2002", "can't parse xml");
			return;
		}

		// The list is reused across messages, so it is cleared first. makeContentList fills it in
		// part-tree order, and that order sets the CONTENTn numbering.
		mContentList.clear();
		makeContentList(mNet.getRootAttachment());

		try {
			// Any exception while building parameters or saving files skips the DB insert and
			// leads to a 2000 failure reply.
			prepareParameters();
		} catch (Exception e) {
			e.printStackTrace();
			Log.getLogx("sys").error("[N-1002]exception occur. check nohup log. err=[{}]", e.getMessage());
			n_res = -1;
		}
		
		if (n_res >= 0) {
			n_res = insertMoIntoDB();
		}

		String transaction_id;

		// Falls back to a fixed id when the envelope has no header or transaction id.
		try {
			transaction_id = mEnvelop.getHeader().getTransactionID();
		} catch (Exception e) {
			transaction_id = "null1234";
		}

		// A negative result from building parameters or from the insert gives 2000; otherwise 1000
		// is sent and the message is logged.
		if (n_res < 0) {
			mNet.DeliveryRes(transaction_id, "2000", "fail");
		} else {
			mNet.DeliveryRes(transaction_id, "1000", "Success");

			Log.getLogx("mms").info("K=[{}] S=[{}] DA=[{}] NC=[{}] T=[{}] CNT=[{}] FLIST=[{}]",
										mParams.get("ID"), 
										RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mParams.get("SENDER")), 
										RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mParams.get("MONUMBER")), 
										mParams.get("NETCODE"), 
										mParams.get("SND_DATE"), 
										mContentList.size(), 
										mFilenames);
		}
	}

	String parseHTML(byte[] buff) {
		String text = "";
		try {
			Lexer lexer = new Lexer(buff);
			Node node = null;

			// Concatenates the text of every TextNode the lexer yields, dropping markup. An
			// IOException just ends the loop with what was gathered so far.
			while ((node = lexer.getNextToken()) != null) {
				if (node instanceof TextNode) {
					TextNode txNode = (TextNode) node;
					text += txNode.getParsedText();
				}
			}
		} catch (IOException e) {
		}

		// If no text was extracted, the raw bytes are returned as a string in the platform default
		// charset.
		if (text.length() == 0) {
			text = new String(buff);
		}
		return text;
	}

	/**
	 * Content-Type 이 text/plain, text/x-sktxt, text/html 의 순서대로 텍스트를
	 * 찾는다.
	 */
	String findText() {
		byte[] buff = null;

		// Content-Type : text/plain<CR><LF>
		// Content-Type : text/x-sktxt<CR><LF>
		// Content-Type : text/html<CR><LF>
		buff = mNet.findWithContentType("text/plain");
		// Plain text is returned as is. text/x-sktxt and text/html both go through parseHTML.
		if (buff != null) {
			return new String(buff);
		}

		if (buff == null) {
			buff = mNet.findWithContentType("text/x-sktxt");
		}

		if (buff == null) {
			buff = mNet.findWithContentType("text/html");
		}

		if (buff != null) {
			return parseHTML(buff);
		}

		// This fixed string becomes the MESSAGE value when no text part exists.
		return "can't find text";
	}

	String getFileName(Attachement attach) {
		// Tries the Content-Type name attribute, then the Content-Disposition filename. If neither
		// is set it uses noname.dat, whose extension is dat.
		String fname = attach.getAttribute("Content-Type-name");
		if (fname == null) {
			fname = attach.getAttribute("Content-Disposition-filename");
		}

		if (fname == null) {
			fname = "noname.dat";
		}

		return fname;
	}

	byte[] getBinary(Attachement attach) {
		byte[] buff = null;
		String encoding = attach.getAttribute("Content-Transfer-Encoding");
		// Only the exact, case-sensitive value base64 is decoded. Any other or missing encoding
		// returns the raw part bytes.
		if (encoding != null && encoding.equals("base64")) {
			buff = Base64.decode(attach.getData().toByteArray());
		} else {
			return attach.getData().toByteArray();
		}
		return buff;
	}

	byte[] getFileHeader(String header, int total_index, int cur_index,
			byte[] buff) {
		// For example, with 3 contents the second file's header ends with "3|2|". Header bytes go
		// at offset 0 and content at offset 100, and unused header bytes stay zero.
		if (ConfigInfo.IS_MMSMO_FILE_HEADER) {
			header += total_index + "|"; // 콘텐츠 총갯수
			header += cur_index + "|"; // 콘텐츠 현재번호
			byte[] header_buff = header.getBytes();

			// 앞 100바이트는 헤더 영역, 그 뒤에 콘텐츠
			byte[] ret_buff = new byte[buff.length + 100];
			System.arraycopy(header_buff, 0, ret_buff, 0, header_buff.length);
			System.arraycopy(buff, 0, ret_buff, 100, buff.length);
			buff = ret_buff;
		}
		return buff;
	}

	void setDataFromVariable(String query_id, HashMap<String, String> data, String[] param) {
		// Each FieldInfo of the query takes its default value if it has one. Otherwise, if its
		// name maps to an index through MMSMODBField, it takes that element of param. Names with
		// neither are left out.
		ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(query_id);
		for (int i = 0; i < variables.size(); i++) {
			FieldInfo variable = variables.get(i);

			if (variable.getDefaultValue() != null) {
				data.put(variable.getName(), variable.getDefaultValue());
			} else if (variable.getName() != null
					&& MMSMODBField.convertFieldToNum(query_id,
							variable.getName()) != -1) {
				data.put(variable.getName(), param[MMSMODBField
						.convertFieldToNum(query_id, variable.getName())]);
			}
		}
	}

	int prepareParameters() throws Exception {
		String fname = "";
		// The timestamp is reduced with Util.getNumbers and cut to its first 14 characters when it
		// is longer.
		String snd_date = mEnvelop.getBody().getDeliverReq().getTimeStamp();
		snd_date = Util.getNumbers(snd_date);
		if (snd_date.length() > 14) {
			snd_date = snd_date.substring(0, 14);
		}

		String[] data = null;

		try {
			// "=?MS949?B?...?=" 형식으로 인코딩된 제목은 Base64 디코딩한다.
			String subject = mEnvelop.getBody().getDeliverReq().getSubject();

			String prefix = "=?MS949?B?";
			String subfix = "?=";

			// Only a subject wrapped exactly in the MS949 base64 encoded-word form is decoded; any
			// other subject, or none, is used as is.
			if (subject != null && subject.startsWith(prefix) && subject.endsWith(subfix)) {
				subject = subject.substring(prefix.length(),
						subject.length() - subfix.length());
				subject = new String(Base64.decode(subject), "MS949");
			}

			// Index order matters, because it feeds the fixed keys below, the field mapping in
			// setDataFromVariable and the file header. Indexes 7 and 8 both take the current time
			// in 14-character format.
			data = new String[] {
					mEnvelop.getHeader().getTransactionID(),
					mEnvelop.getBody().getDeliverReq().getRecipients().getTo()
							.getNumber(),
					mEnvelop.getBody().getDeliverReq().getSender().getNumber(),
					subject,
					mEnvelop.getBody().getDeliverReq().getSenderIdentification()
							.getVASPID(), "I", Util.getNumbers(snd_date),
					Timex.toFormat14(),
					Timex.toFormat14(), 
					findText(),
					mContentList.size() + "" };

			// An empty or missing sender number is replaced with the request's CallBack value.
			if (data[2] == null
					|| data[2].length() == 0) {
				data[2] = mEnvelop.getBody()
						.getDeliverReq().getCallBack();
			}
		} catch (Exception e) {
		}

		mParams.clear();

		String query_id = "insert_mo_into_mo_table";
		// Without a variable definition for the query, the fixed column keys are filled directly
		// from data indexes 0 to 10.
		if (mDBLogic.mHtVariables.get(query_id) == null) {
			mParams.put("ID", data[0]);
			mParams.put("MONUMBER",
					data[1]);
			mParams.put("SENDER",
					data[2]);
			mParams.put("SUBJECT",
					data[3]);
			mParams.put("NETCODE",
					data[4]);
			mParams.put("STATUS",
					data[5]);
			mParams.put("SND_DATE",
					data[6]);
			mParams.put("RCV_DATE",
					data[7]);
			mParams.put("INS_DATE",
					data[8]);
			mParams.put("MESSAGE",
					data[9]);
			mParams.put("CONTENT_COUNT",
					data[10]);
		} else {
			setDataFromVariable(query_id, mParams, data);
		}

		// 파일 헤더: 발신번호|수신번호|수신일시|메시지ID|NETCODE|
		String header = data[2] + "|";
		header += data[1] + "|";
		header += data[7] + "|";
		header += data[0] + "|";
		header += data[4] + "|";

		int n_res = 0;
		int fsize = 0;

		mFilenames = "";
		// i is 0-based and used in the file name; j is 1-based and used for the CONTENTn_* keys
		// and the header index. For example, the second part is saved as name+millis+"-1."+ext and
		// gets the CONTENT2_* keys.
		for (int i = 0, j = 1; i < mContentList.size(); i++, j++) {
			Attachement attach = mContentList.get(i);

			// 저장 폴더: 루트/yyyyMM/dd/HH
			String dir = mFileRoot + File.separator + Timex.toFormat("yyyyMM") + File.separator + Timex.toFormat("dd")
					+ File.separator + Timex.toFormat("HH");

			// 파일 이름에서 확장자를 못 찾으면 Content-Type 으로 찾는다.
			String ext = Filex.getExtension(getFileName(attach));
			// When the file name has no extension, the MIME map is looked up with the part's
			// Content-Type.
			if (ext.length() < 1) {
				ext = MimeMap.getExtensionWithMimeType(attach.getAttribute("Content-Type"));
			}

			if (ext == null) {
				Log.getLogx("sys").warn("unknown fname=[{}] content-type=[{}]", getFileName(attach), attach.getAttribute("Content-Type"));
			}

			fname = getName() + System.currentTimeMillis() + "-" + i + "." + ext;

			String file = dir + File.separator + fname;
			n_res = Filex.saveToDisk(file, getFileHeader(header, mContentList.size(), j, getBinary(attach)));

			// A failed save is only logged. Its size is recorded as -1 and the remaining parts are
			// still processed.
			if (n_res < 0) {
				Log.getLogx("sys").warn("can't save file. res=[{}] attach=[{}]", n_res, attach);
				fsize = -1;
			} else {
				fsize = (int) Filex.getSize(file);
			}

			/**
			 * 가변 변수에 값을 설정한다.
			 */
			mParams.put(new StringBuilder("CONTENT").append(j).append("_EXT").toString(), ext);
			mParams.put(new StringBuilder("CONTENT").append(j).append("_NAME").toString(), fname);
			mParams.put(new StringBuilder("CONTENT").append(j).append("_SIZE").toString(), String.valueOf(fsize));
			mParams.put(new StringBuilder("CONTENT").append(j).append("_PATH").toString(), file);

			// Builds the comma-separated file list used in the success log line.
			if (i > 0) {
				mFilenames += ",";
			}
			mFilenames += fname;
		}

		// handlePacket ignores this value; only a thrown exception marks the message as failed.
		return 0;
	}

	int insertMoIntoDB() {
		int n_res = 0;
		n_res = mDBLogic.update("insert_mo_into_mo_table", mParams);
		// A failed insert sets ABNORMAL, so the next cycle runs doAbnormal to rebuild statements
		// before more sockets are served.
		if (n_res < 0) {
			Log.getLogx("sys").error("[N-1003]can't insert. err=[{}]", mDBLogic.getErrMsg());
			setStatus(ABNORMAL);
		}

		return n_res;
	}

	void makeContentList(Attachement attach) {
		if (attach == null) {
			return;
		}

		// Keeps only parts whose Content-Type starts with image, audio or video. Children are
		// visited after their parent, depth first.
		String type = attach.getAttribute("Content-Type");
		if (type != null
				&& (type.startsWith("image") || type.startsWith("audio") || type
						.startsWith("video"))) {
			mContentList.add(attach);
		}

		List<Attachement> list = attach.getChilds();
		for (int i = 0; i < list.size(); i++) {
			makeContentList(list.get(i));
		}
	}

	// DTD 와 외부 엔티티를 허용하지 않는 파서로 언마샬한다.
	Object unmarshalSafely(byte[] buff) throws JAXBException, XMLStreamException {
		// A new factory is created on each call with DTD and external entity support turned off.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return mXmlParser.unmarshal(factory.createXMLStreamReader(new ByteArrayInputStream(buff)));
	}

	int parseXml() {
		byte[] xml = mNet.findWithContentType("text/xml");

		if (xml == null) {
			Log.getLogx("sys").warn("can't find xml in soap part. socket stream body is below");
			Log.getLogx("sys").warn("{}", mNet.getDump());
			return -1;
		}

		String x = null;
		try {
			// The body is decoded as EUC-KR and re-encoded as UTF-8 first. On an
			// UnmarshalException the raw bytes are tried instead, and any other failure returns
			// -1.
			x = new String(xml, "euc-kr");
			mEnvelop = (Envelope) unmarshalSafely(x.getBytes("utf-8"));
		} catch (UnmarshalException e) {
			Log.getLogx("sys").warn("parse original xml.");
			try {
			mEnvelop = (Envelope) unmarshalSafely(xml);
			} catch (UnmarshalException e1) {				
				Log.getLogx("sys").warn("can't parse xml. err=[{}]",  e1.getLinkedException());
				Log.getLogx("sys").warn("can't parse xml. msg=[{}]", new String(xml));
				return -1;
			} catch (Exception e1) {				
				Log.getLogx("sys").warn("can't parse xml. err=[{}]",  e1.getMessage());
				Log.getLogx("sys").warn("can't parse xml. msg=[{}]", new String(xml));
				return -1;
			}
		} catch (Exception e) {
			Log.getLogx("sys").warn("can't parse xml. err=[{}]",  e.getMessage());
			Log.getLogx("sys").warn("can't parse xml. msg=[{}]",  x);
			return -1;
		}

		return 0;
	}

	public void doAbnormal() {
		Util.sleep(5000);
		// Retries every 5 seconds until initializeStatement(false) returns a non-negative result,
		// then resumes normal processing.
		if (doAbnormalForDB() >= 0) {
			setStatus(NORMAL);
		}
	}

	int doAbnormalForDB() {
		return mDBLogic.initializeStatement(false);
	}

	public void doRequestStop() {
		// Closes the DB logic when the worker is asked to stop.
		mDBLogic.close();
		Log.getLogx("sys").info("{}=[{}] stopped", this.getClass().getSimpleName(), getName());
	}
}
