/*
 * Turns account pages' HTML into JSON using regular expressions. attributes splits a tag into
 * lower-cased names with decoded values, and profile and accounts use it, along with text, to read
 * fields. When a needed field is absent, profile throws and accounts skips the entry, so neither
 * fills in values the page did not show.
 */
package net.garberex.mobile;

import android.text.Html;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomerParser {
    /**
     * Decodes entities and drops tags, then trims the result.
     */
    static String text(String s){ return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().trim(); }

    static Map<String, String> attributes(String tag) {
        Map<String, String> result = new HashMap<>();
        // The back-reference makes the closing quote match the opening one. A later duplicate
        // attribute overwrites an earlier one.
        Matcher m = Pattern.compile("([a-zA-Z_:][a-zA-Z0-9_:.-]*)\\s*=\\s*([\"'])(.*?)\\2", Pattern.DOTALL).matcher(tag);
        while (m.find()) result.put(m.group(1).toLowerCase(Locale.ROOT), text(m.group(3)));
        return result;
    }

    public static JSONObject profile(String html) throws Exception {
        Matcher form=Pattern.compile("<form\\b[^>]*id=\"detailsForm\"[^>]*>(.*?)</form>",Pattern.DOTALL).matcher(html);
        if(!form.find()) throw new IOException("Could not load your profile. Please sign in again.");
        Matcher input=Pattern.compile("<input\\b[^>]*>",Pattern.DOTALL).matcher(form.group(1));
        String name=null,phone="",email=null;
        // Name and phone inputs are found by their name attribute, but email by its type; phone
        // defaults to empty while the other two are required.
        while(input.find()){Map<String,String>map=attributes(input.group());if("name".equals(map.get("name"))) name=map.get("value"); if("phone".equals(map.get("name")))phone=map.getOrDefault("value","");if("email".equals(map.get("type")))email=map.get("value");}
        if(name==null||email==null)throw new IOException("Profile format unavailable. No account details were assumed.");
        String avatar="";
        Matcher sp=Pattern.compile("<span\\b[^>]*id=\"avatarPreview\"[^>]*>",Pattern.DOTALL).matcher(html);
        // Takes the picture link from a url(...) inside the preview span's inline style; with no
        // match, avatar stays empty.
        if(sp.find()){String style=attributes(sp.group()).getOrDefault("style","");Matcher u=Pattern.compile("url\\(['\"]?([^)'\"]+)['\"]?\\)").matcher(style);if(u.find())avatar=u.group(1);}        
        return new JSONObject().put("name",name).put("phone",phone).put("email",email).put("avatar",avatar);
    }

    public static JSONArray accounts(String html) throws Exception {
        // Each account is a strong tag with a ten-digit data-acct, and a number already seen is
        // skipped.
        JSONArray out=new JSONArray();HashSet<String>seen=new HashSet<>();Matcher m=Pattern.compile("<strong\\b[^>]*data-acct=\"([0-9]{10})\"[^>]*>",Pattern.DOTALL).matcher(html);
        // The bank is the last muted small within 650 characters before the number, and the holder
        // is the first one within 1200 after it. Entries missing either are dropped.
        while(m.find()){String no=m.group(1);if(!seen.add(no))continue;String before=html.substring(Math.max(0,m.start()-650),m.start()),after=html.substring(m.end(),Math.min(html.length(),m.end()+1200));String bank="",name="";Matcher b=Pattern.compile("<small[^>]*class=\"muted\"[^>]*>(.*?)</small>",Pattern.DOTALL).matcher(before);while(b.find())bank=text(b.group(1));Matcher holder=Pattern.compile("<small[^>]*class=\"muted\"[^>]*>(.*?)</small>",Pattern.DOTALL).matcher(after);if(holder.find())name=text(holder.group(1));if(!bank.isEmpty()&&!name.isEmpty())out.put(new JSONObject().put("bank_name",bank).put("account_number",no).put("account_name",name));}
        return out;
    }
}
