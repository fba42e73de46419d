/*
 * Reads the transaction table from the history page into items, plus page and pages taken from
 * "Page N of M" text, or 1 of 1 when that text is absent. Each row passes strict checks or is
 * skipped. An empty result throws unless the page shows its tx-empty marker.
 */
package net.garberex.mobile;

import android.text.Html;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HistoryParser {
    /**
     * Also collapses runs of whitespace to single spaces, so cell text split across lines reads as
     * one line.
     */
    static String text(String s){ return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().trim().replaceAll("\\s+", " "); }
    /**
     * Returns the first capture group of the first match, or an empty string when nothing matches.
     */
    static String group(String s, String re){ Matcher m=Pattern.compile(re,Pattern.DOTALL).matcher(s); return m.find()?m.group(1):""; }
    /**
     * Amounts keep only digits, dots and commas, and then the commas are dropped, so "₦1,250.00"
     * becomes 1250.0; a row whose amount is then not a plain number is skipped. The reference
     * must be 1 to 190 letters, digits, underscores or dashes. The status must be one of five
     * names, and negative or infinite amounts are skipped. face_value is 0 when missing or not
     * positive.
     */
    public static JSONObject parse(String html) throws Exception { if(!html.contains("tx-history")) throw new IOException("Transaction history could not be loaded. Please sign in again."); JSONArray items=new JSONArray(); String body=group(html,"<tbody[^>]*>(.*?)</tbody>"); Matcher rows=Pattern.compile("<tr\\b[^>]*>(.*?)</tr>",Pattern.DOTALL).matcher(body); while(rows.find()){String row=rows.group(1); String ref=text(group(row,"class=\"tx-reference\"[^>]*>(.*?)</span>")); if(!ref.matches("[A-Za-z0-9_-]{1,190}"))continue; String service=text(group(row,"class=\"tx-service\"[^>]*>(.*?)</a>")); String recipient=text(group(row,"class=\"tx-recipient\"[^>]*>(.*?)</td>")); String amountText=text(group(row,"class=\"tx-amount\"[^>]*>(.*?)</td>")).replaceAll("[^0-9.,]","").replace(",",""); String status=group(row,"tx-status-([a-z]+)"); String date=group(row,"<time\\s+datetime=\"([^\"]+)\""); if(service.isEmpty()||recipient.isEmpty()||amountText.isEmpty()||!amountText.matches("[0-9]+(\\.[0-9]+)?")||!status.matches("successful|pending|failed|reversed|unknown"))continue; double amount=Double.parseDouble(amountText); if(!Double.isFinite(amount)||amount<0)continue; String metaCategory=group(row,"data-category=\"([^\"]*)\""); String faceText=group(row,"data-face-value=\"([0-9.]+)\""); double faceValue=faceText.isEmpty()?0:Double.parseDouble(faceText); items.put(new JSONObject().put("category_code",metaCategory).put("face_value",Double.isFinite(faceValue)&&faceValue>0?faceValue:0).put("reference",ref).put("title",service).put("recipient",recipient).put("amount",amount).put("status",status).put("date",date));} if(items.length()==0&&!html.contains("tx-empty"))throw new IOException("The history format has changed. No transaction values were assumed."); int page=1,pages=1; Matcher m=Pattern.compile("Page\\s+([0-9]+)\\s+of\\s+([0-9]+)").matcher(html); if(m.find()){page=Integer.parseInt(m.group(1));pages=Integer.parseInt(m.group(2));} return new JSONObject().put("items",items).put("page",page).put("pages",pages);} }
