// Stand-in for outside code: a cookie store fed with Set-Cookie / Set-Cookie2 values and asked for
// the cookies of a URL (domain, path, secure flag, expiry). Parsing hands on to java.net.HttpCookie.
package ObnoRix.HTTPCommon;

import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBaseObject;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TElCookieManager extends TSBBaseObject
{
    private static final class TStoredCookie
    {
        String Name, Value, Domain, Path;
        boolean HostOnly, Secure;
        long Expires; // 0 = session cookie
        int Format;
    }

    private final List<TStoredCookie> FCookies = new ArrayList<>();

    // Splits "scheme://host:port/path" into { host, path }
    private static String[] splitURL(String URL)
    {
        String S = URL == null ? "" : URL;
        int P = S.indexOf("://");
        if (P >= 0)
            S = S.substring(P + 3);
        int Slash = S.indexOf('/');
        String Auth = Slash < 0 ? S : S.substring(0, Slash);
        String Path = Slash < 0 ? "/" : S.substring(Slash);
        int Q = Path.indexOf('?');
        if (Q >= 0)
            Path = Path.substring(0, Q);
        String Host = Auth.substring(Auth.lastIndexOf('@') + 1);
        if (Host.startsWith("["))
            Host = Host.substring(0, Host.indexOf(']') + 1);
        else if (Host.indexOf(':') >= 0)
            Host = Host.substring(0, Host.indexOf(':'));
        return new String[] { Host.toLowerCase(Locale.ROOT), Path };
    }

    private static boolean domainMatches(String Host, String Domain, boolean HostOnly)
    {
        return Host.equals(Domain) || (!HostOnly && Host.endsWith("." + Domain));
    }

    private static boolean pathMatches(String ReqPath, String CookiePath)
    {
        return ReqPath.equals(CookiePath) || (ReqPath.startsWith(CookiePath)
            && (CookiePath.endsWith("/") || ReqPath.charAt(CookiePath.length()) == '/'));
    }

    private static boolean hasMaxAge(String Raw)
    {
        for (String Attr : Raw.split(";"))
            if (Attr.trim().toLowerCase(Locale.ROOT).startsWith("max-age"))
                return true;
        return false;
    }

    public void setCookiesForURL(String URL, TElStringList Cookies, Date ServerDate, int Format)
    {
        if (Cookies == null || Cookies.getCount() == 0)
            return;
        String[] HP = splitURL(URL);
        String Host = HP[0];
        // default path: up to, not including, the right-most '/'
        int LastSlash = HP[1].lastIndexOf('/');
        String DefPath = LastSlash <= 0 ? "/" : HP[1].substring(0, LastSlash);
        long Now = System.currentTimeMillis();
        long Skew = ServerDate == null ? 0 : Now - ServerDate.getTime();
        String Prefix = Format == 3 ? "Set-Cookie2:" : "Set-Cookie:";
        for (int i = 0; i < Cookies.getCount(); i++)
        {
            String Raw = Cookies.getString(i) == null ? "" : Cookies.getString(i);
            List<HttpCookie> Parsed;
            try
            {
                Parsed = HttpCookie.parse(Prefix + Raw);
            }
            catch (IllegalArgumentException E)
            {
                continue; // a malformed cookie is ignored
            }
            for (HttpCookie C : Parsed)
            {
                TStoredCookie SC = new TStoredCookie();
                SC.Name = C.getName();
                SC.Value = C.getValue() == null ? "" : C.getValue();
                SC.Secure = C.getSecure();
                SC.Format = Format;
                String D = C.getDomain();
                SC.HostOnly = D == null || D.isEmpty();
                SC.Domain = SC.HostOnly ? Host : D.toLowerCase(Locale.ROOT).replaceFirst("^\\.", "");
                if (!domainMatches(Host, SC.Domain, SC.HostOnly))
                    continue; // a server may not set cookies for another domain
                String Pth = C.getPath();
                SC.Path = Pth == null || !Pth.startsWith("/") ? DefPath : Pth;
                long MaxAge = C.getMaxAge();
                if (MaxAge == -1)
                    SC.Expires = 0;
                else if (MaxAge <= 0)
                    SC.Expires = -1; // Max-Age=0 or a past Expires deletes
                else // an Expires date counts from the server's date, applied to our clock
                    SC.Expires = Now + MaxAge * 1000 + (Format == 3 || hasMaxAge(Raw) ? 0 : Skew);
                FCookies.removeIf(O -> O.Name.equals(SC.Name) && O.Domain.equals(SC.Domain) && O.Path.equals(SC.Path));
                if (SC.Expires == 0 || SC.Expires > Now)
                    FCookies.add(SC);
            }
        }
    }

    public String getCookiesForURL(String URL, boolean Secure, int[] Format)
    {
        String[] HP = splitURL(URL);
        long Now = System.currentTimeMillis();
        FCookies.removeIf(C -> C.Expires != 0 && C.Expires <= Now);
        List<TStoredCookie> Found = new ArrayList<>();
        for (TStoredCookie C : FCookies)
            if (domainMatches(HP[0], C.Domain, C.HostOnly) && pathMatches(HP[1], C.Path) && (Secure || !C.Secure))
                Found.add(C);
        Found.sort(Comparator.comparingInt((TStoredCookie C) -> -C.Path.length())); // longer paths first
        StringBuilder SB = new StringBuilder();
        Format[0] = 0;
        for (TStoredCookie C : Found)
        {
            if (SB.length() > 0)
                SB.append("; ");
            SB.append(C.Name).append('=').append(C.Value);
            Format[0] = Format[0] == 3 ? 3 : (C.Format == 3 ? 3 : 4);
        }
        return SB.toString();
    }
}
