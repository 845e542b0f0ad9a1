// Stand-in for outside code: "Name: Value" header-line helpers and HTTP dates. Hands on to java.time.
package ObnoRix.HTTPCommon;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ObnoRix.Base.TElStringList;

public final class TElHTTPUtils
{
    private static final DateTimeFormatter RFC1123 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    // RFC 850 ("Sunday, 06-Nov-94 08:49:37 GMT") and asctime ("Sun Nov  6 08:49:37 1994")
    private static final DateTimeFormatter RFC850 = new DateTimeFormatterBuilder().appendPattern("EEEE, dd-MMM-")
        .appendValueReduced(ChronoField.YEAR, 2, 2, 1970).appendPattern(" HH:mm:ss 'GMT'").toFormatter(Locale.US);
    private static final DateTimeFormatter ASCTIME = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.US);

    private TElHTTPUtils() { }

    // Name part of a header line, or null when the line has no colon (e.g. a status line).
    private static String nameOf(String Line)
    {
        int I = Line == null ? -1 : Line.indexOf(':');
        return I < 0 ? null : Line.substring(0, I).trim();
    }

    private static String valueOf(String Line)
    {
        return Line.substring(Line.indexOf(':') + 1).trim();
    }

    public static String getHeaderByName(TElStringList Headers, String Header)
    {
        for (int I = 0; I < Headers.getCount(); I++)
        {
            String N = nameOf(Headers.getString(I));
            if (N != null && N.equalsIgnoreCase(Header == null ? "" : Header.trim()))
                return valueOf(Headers.getString(I));
        }
        return "";
    }

    public static void getHeadersByName(Class<?> c, TElStringList Headers, String Header, TElStringList Res)
    {
        for (int I = 0; I < Headers.getCount(); I++)
        {
            String N = nameOf(Headers.getString(I));
            if (N != null && N.equalsIgnoreCase(Header == null ? "" : Header.trim()))
                Res.add(valueOf(Headers.getString(I)));
        }
    }

    // Replaces the value of the first line with that name, or appends "Name: Value".
    public static void setHeaderByName(TElStringList Headers, String Header, String Value)
    {
        String Line = Header + ": " + (Value == null ? "" : Value);
        List<String> Lines = new ArrayList<>();
        boolean Found = false;
        for (int I = 0; I < Headers.getCount(); I++)
        {
            String S = Headers.getString(I);
            String N = nameOf(S);
            if (!Found && N != null && N.equalsIgnoreCase(Header == null ? "" : Header.trim()))
            {
                S = Line;
                Found = true;
            }
            Lines.add(S);
        }
        if (!Found)
        {
            Headers.add(Line);
            return;
        }
        Headers.clear();
        for (String S : Lines)
            Headers.add(S);
    }

    // Each source line overrides the destination line of the same name or is appended.
    public static void mergeHeaders(TElStringList Source, TElStringList Dest)
    {
        for (int I = 0; I < Source.getCount(); I++)
        {
            String S = Source.getString(I);
            String N = nameOf(S);
            if (N == null || N.isEmpty())
                Dest.add(S);
            else
                setHeaderByName(Dest, N, valueOf(S));
        }
    }

    public static String dateTimeToHTTPTime(Date Value)
    {
        return RFC1123.format(ZonedDateTime.ofInstant(Value.toInstant(), ZoneOffset.UTC));
    }

    public static Date httpTimeToDateTime(String Value)
    {
        String S = Value == null ? "" : Value.trim().replaceAll("\\s+", " ");
        try
        {
            return Date.from(ZonedDateTime.parse(S, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        }
        catch (DateTimeParseException E1)
        {
            for (DateTimeFormatter F : new DateTimeFormatter[] { RFC850, ASCTIME })
            {
                try
                {
                    return Date.from(LocalDateTime.parse(S, F).toInstant(ZoneOffset.UTC));
                }
                catch (DateTimeParseException E2)
                {
                    // try the next form
                }
            }
        }
        throw new EElHTTPSError("Invalid HTTP date: " + Value);
    }
}
