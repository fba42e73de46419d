/*
 * Keeps one account's saved payment responses and its pending payment on this device. Each account
 * has its own private file, named from the SHA-256 of the lower-cased email, and the file is
 * written whole each time through AtomicFile, so a crash mid-write leaves the previous copy.
 */
package net.garberex.mobile;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderVault {
    final AtomicFile file;

    public OrderVault(Context context, String email) throws Exception {
        StringBuilder name = new StringBuilder("orders-");
        for (byte b : MessageDigest.getInstance("SHA-256").digest(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) name.append(String.format(Locale.ROOT, "%02x", b));
        file = new AtomicFile(new File(context.getFilesDir(), name + ".json"));
    }

    /** The saved {"orders":[…],"pending":{…}}, or an empty object when nothing was saved. */
    public JSONObject load() throws Exception {
        try { return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8)); } catch (FileNotFoundException nothingSaved) { return new JSONObject(); }
    }

    /** A null pending is left out, so load then gives no pending payment. */
    public void save(JSONObject pending, List<JSONObject> orders) throws Exception {
        JSONObject data = new JSONObject().put("orders", new JSONArray(orders));
        if (pending != null) data.put("pending", pending);
        FileOutputStream out = file.startWrite();
        try { out.write(data.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(out); } catch (Exception e) { file.failWrite(out); throw e; }
    }
}
