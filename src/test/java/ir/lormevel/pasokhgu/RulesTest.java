/*
 * Tests the app's standalone helpers under Robolectric: Gregorian-to-Persian date conversion at
 * year and month edges, conversion of digits and letters between two scripts, the signed
 * difference of two dates, the first-match searches over user and message lists, and how the
 * message list adapter updates its entries. Each test builds its own inputs, and none depends on
 * another's state. The adapter test takes its context from the Robolectric application.
 */
package ir.lormevel.pasokhgu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import Models.MessageList;
import Models.UserAdapter;

import Tools.MessageListAdapter;
import Tools.Utility;

import ir.lormevel.calendar.CivilDate;
import ir.lormevel.calendar.DateConverter;
import ir.lormevel.calendar.PersianDate;
import ir.lormevel.calendar.YearOutOfRangeException;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * GregorianCalendar counts months from zero, so the one-based month is lowered by one. The
     * result is written as year/month/day with no zero padding, for example 1399/1/1.
     */
    private static String persian(int year, int month, int day) {
        PersianDate p = DateConverter.civilToPersian(new CivilDate(new GregorianCalendar(year, month - 1, day)));
        return p.getYear() + "/" + p.getMonth() + "/" + p.getDayOfMonth();
    }

    @Test
    public void gregorianDaysBecomePersianAcrossYearAndMonthEdges() {
        // The day before Nowruz closes the old year: in the Gregorian year 2020 the last day of
        // 1398 is 19 March, and the first day of 1399 is 20 March.
        assertEquals("1398/12/29", persian(2020, 3, 19));
        assertEquals("1399/1/1", persian(2020, 3, 20));
        assertEquals("1399/2/1", persian(2020, 4, 20));
        assertEquals("1403/1/1", persian(2024, 3, 20));
        assertEquals("1402/12/29", persian(2024, 3, 19));
        // The first six Persian months have 31 days, so 1395/6/31 exists and the next day starts
        // month 7.
        assertEquals("1395/7/1", persian(2016, 9, 22));
        assertEquals("1395/6/31", persian(2016, 9, 21));
    }

    @Test(expected = YearOutOfRangeException.class)
    public void aYearPastTheCyclesIsOutOfRange() {
        // The year 4000 lies outside the range the converter's cycle tables cover, so the
        // conversion throws instead of returning a date.
        persian(4000, 1, 1);
    }

    @Test
    public void digitsAndLettersConvertBothWays() {
        // The second string is the first one with its two letters swapped for their Persian forms
        // and each digit swapped for the Extended Arabic-Indic digit of the same value, U+06F0 to
        // U+06F9.
        String latin = "\u064a\u0643 0123456789";
        String persian = "\u06cc\u06a9 \u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9";
        assertEquals(persian, AboutUs.ConvertNumeric(latin));
        assertEquals(persian, MessageListAdapter.ConvertNumeric(latin));
        assertEquals(latin, Login.UnConvertNumeric(persian));
        // checkDigit pads a single-digit number to two characters, so 9 becomes 09 while 10 stays
        // 10.
        assertEquals("09", new Ads().checkDigit(9));
        assertEquals("10", new Ads().checkDigit(10));
    }

    @Test
    public void differenceDateIsNegativeWhenTheEndIsBeforeTheStart() {
        // 90061000 ms is 86400000 + 3600000 + 60000 + 1000: one day, one hour, one minute and one
        // second. This gives 1:1:1:1, and swapping the two dates negates every field.
        Date start = new Date(90061000L);
        assertEquals("1:1:1:1", Utility.DifferenceDate(new Date(0), start));
        assertEquals("-1:-1:-1:-1", Utility.DifferenceDate(start, new Date(0)));
    }

    private static UserAdapter user(String sid, int id) {
        UserAdapter u = new UserAdapter();
        u.SId = sid;
        u.Id = id;
        return u;
    }

    private static MessageList message(String msgId) {
        MessageList m = new MessageList();
        m.MsgID = msgId;
        return m;
    }

    @Test
    public void theSearchesFindTheFirstMatchAndStopAtAMissingKey() {
        List<UserAdapter> users = new ArrayList<>();
        users.add(user("a", 1));
        users.add(user("b", 2));
        users.add(user("b", 2));
        // Two entries carry b and Id 2. Both searches return index 1, the first match, not index
        // 2.
        assertEquals(1, Utility.SearchInUserList(users, "b"));
        assertEquals(1, Utility.SearchInUserList(users, 2));
        assertEquals(-1, Utility.SearchInUserList(users, "c"));
        assertEquals(-1, Utility.SearchInUserList(users, 3));
        // A null list gives -1, the same answer as a missing key.
        assertEquals(-1, Utility.SearchInUserList(null, "a"));
        // With a null SId placed first, the search for b returns -1 even though b is still in the
        // list. The scan ends at the null key instead of passing over it.
        users.add(0, user(null, 0));
        assertEquals(-1, Utility.SearchInUserList(users, "b"));

        List<MessageList> messages = new ArrayList<>();
        messages.add(message("5"));
        messages.add(message("7"));
        assertEquals(1, Utility.SearchInMSGList(messages, "7"));
        assertEquals(-1, Utility.SearchInMSGList(messages, "8"));
        messages.add(0, message(null));
        assertEquals(-1, Utility.SearchInMSGList(messages, "7"));
    }

    @Test
    public void updatesPastTheEndChangeTheLastMessageAndAnEmptyListStaysEmpty() {
        List<MessageList> list = new ArrayList<>();
        MessageListAdapter adapter = new MessageListAdapter(list, RuntimeEnvironment.getApplication());
        // Both updates aim at index 3 of an empty list. They must add nothing and throw nothing.
        adapter.UpdateID(3, new Date(), 9);
        adapter.UpdateDeliveri(3, new Date());
        assertEquals(0, list.size());

        adapter.Add("one", 0, "11", 0, new Date(), null, 0);
        adapter.Add("two", 0, "12", 0, new Date(), null, 1);
        Date sent = new Date(1000);
        Date delivered = new Date(2000);
        // Index 5 is past the end of the two-entry list, so the update lands on the last entry
        // (index 1). That entry gets Id 42, MsgID "42" and the send date, while entry 0 keeps
        // MsgID 11 and no delivery date.
        adapter.UpdateID(5, sent, 42);
        adapter.UpdateDeliveri(5, delivered);
        assertEquals("42", list.get(1).MsgID);
        assertEquals(42, list.get(1).Id);
        assertEquals(sent, list.get(1).SendDate);
        assertEquals(delivered, list.get(1).DeliverDate);
        assertEquals("11", list.get(0).MsgID);
        assertNull(list.get(0).DeliverDate);
        // The updates leave TypeAnswering alone, so the last entry keeps the 1 it was added with.
        assertEquals(1, list.get(1).TypeAnswering);
    }
}
