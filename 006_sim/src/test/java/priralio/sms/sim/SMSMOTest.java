package priralio.sms.sim;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import priralio.sms.main.SMSMain;
import stubs.lgusms.LGUSMSSecureRelay;

import bririvio.util.Timex;

/**
 * SMS MO: messages from the relay land in the MO table; the MO map answers one of them with an
 * auto-reply, and with an alarm to the receivers whose hours hold now.
 */
public class SMSMOTest extends SMSServiceSupport {

	@Test
	public void moMessagesAreStoredAndTheMappedOneAnswered() throws Exception {
		mHome = home(0);
		LGUSMSSecureRelay relay = secureRelay(mHome);
		String mo = "SC_MO_" + mHome.id, map = "SC_MO_MAP_" + mHome.id, table = "SC_TRAN_" + mHome.id;
		mHome.config("sms", "MO", "Y").config("sms", "MO_TABLE", mo).conf("SMSMO_TABLE_RECVMAP", map);
		load();
		SMSMain main = start();
		waitTable(map);
		// the day alarm holds all day; the night one starts an hour from now
		Calendar night = Calendar.getInstance();
		night.add(Calendar.HOUR_OF_DAY, 1);
		String nightTime = Timex.toFormat(night.getTimeInMillis(), "HH:mm") + "-" + Timex.toFormat(night.getTimeInMillis() + 3600000, "HH:mm");
		mDB.createStatement().executeUpdate("INSERT INTO " + map + " (MO_NUMBER, AUTO_REPLAY_YN, AUTO_REPLAY_MSG, ALARM_YN, ALARM_MSG,"
				+ " ALARM_DAY_TIME, ALARM_DAY_SENDER, ALARM_DAY_RECEIVERS, ALARM_NIGHT_TIME, ALARM_NIGHT_SENDER, ALARM_NIGHT_RECEIVERS)"
				+ " VALUES ('15880001', 'Y', 'we got it', 'Y', 'new MO', '00:00-00:00', '15880001', '01077778888', '" + nightTime
				+ "', '15880001', '01099990000')");
		relay.mo("01055556666", "15880001", "hello");
		relay.mo("01055557777", "15889999", "to nobody");

		List<String> replies = select("SELECT TR_PHONE, TR_CALLBACK, TR_MSG FROM " + table + " ORDER BY TR_PHONE", 2);
		stop(main);
		relay.close();

		assertEquals(Arrays.asList("15880001 01055556666 hello 1 we got it", "15889999 01055557777 to nobody 0 null"),
				select("SELECT MO_NUMBER, MO_SENDER, MO_MSG, MO_STATUS, MO_REPLY_MSG FROM " + mo + " ORDER BY MO_KEY"));
		assertEquals(Arrays.asList("01055556666 15880001 we got it", "01077778888 15880001 new MO"), replies);
	}
}
