/*
 * Builds the signed-in customer's account area: the account tab, the profile editor and photo
 * upload, password and PIN changes, help and about sheets, sign-up, password reset, sign-in
 * verification, and wallet funding by bank transfer. Each screen is a column of views from the
 * host activity, usually shown in a sheet, with network work sent through the activity's task
 * helper and results applied in its callback. The profile, avatar and wallet are cached in this
 * object and shared by every screen. Most screens go through requireProfile, so they open only
 * after the profile is loaded. Sign-out in account clears these caches along with the activity's
 * session state.
 */
package net.garberex.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds per-session customer state beside the activity; every view, style and API call goes
 * through the activity reference.
 */
public final class CustomerScreens {
    final MainActivity a;
    /**
     * Read by loadHeader when it starts and compared again when results arrive; a profile load
     * whose value no longer matches is dropped. Sign-out resets it to empty.
     */
    String pendingEmail="";
    /**
     * Runs header loads on one background thread, so two loads never overlap here.
     */
    final ExecutorService identityIo=Executors.newSingleThreadExecutor();
    /**
     * Cached profile JSON; null means not loaded yet, and requireProfile fetches it on demand.
     */
    JSONObject profile;
    JSONObject wallet;
    /**
     * Decoded profile photo; when null, avatar(int) draws initials instead.
     */
    Bitmap avatar;
    /**
     * Set while a header load is running so repeated calls return early; the load clears it on the
     * UI thread when it ends.
     */
    boolean headerLoading;

    public CustomerScreens(MainActivity activity){a=activity;}
    LinearLayout column(){return a.column();}
    void gap(LinearLayout v,int dp){a.gap(v,dp);}
    /**
     * Null-safe lookup: a missing object gives an empty string, so screens can read the profile
     * before it exists.
     */
    String value(JSONObject o,String k){return o==null?"":a.clean(o,k);}
    void note(LinearLayout p,String s){p.addView(a.text(s,12,MainActivity.MUTED,false));gap(p,17);}
    void title(LinearLayout p,String s){p.addView(a.text(s,21,MainActivity.INK,true));gap(p,9);}

    /**
     * Loads the profile and then its photo, binding the identity header after each step. Any
     * exception is swallowed, so a failed load leaves the header as it was. The finally block
     * clears the flag even on failure, so a later call can retry.
     */
    void loadHeader(){
        if(headerLoading||!a.api.authenticated)return; headerLoading=true; String expected=pendingEmail;
        identityIo.execute(()->{
            try{
                JSONObject p=a.api.profile(); a.runOnUiThread(()->{
                    // Drop the result if the session changed while the profile was loading.
                    if(a.isDestroyed()||!a.api.authenticated||!expected.equals(pendingEmail)){headerLoading=false;return;}
                    profile=p; a.bindIdentity();
                });
                // The photo is fetched only if the profile names one. It is applied only while
                // this same profile object is still the cached one, so a photo from a dropped or
                // replaced load never shows next to another profile.
                String avatarReference=p.optString("avatar",""); if(!avatarReference.isEmpty()){Bitmap b=a.api.avatar(avatarReference);a.runOnUiThread(()->{if(a.isDestroyed()||!a.api.authenticated||profile!=p)return;avatar=b;a.bindIdentity();});}
            }catch(Exception ignored){}finally{a.runOnUiThread(()->headerLoading=false);}
        });
    }
    /**
     * Runs next at once when a profile is cached; otherwise it fetches the profile first. A
     * signed-out user is sent to login and next never runs.
     */
    void requireProfile(Runnable next){
        if(!a.api.authenticated){a.login();return;}
        if(profile!=null){next.run();return;}
        // A failed photo fetch is ignored, so the profile still loads without a picture. The photo
        // is assigned inside the task's work function, before the profile itself is stored.
        a.task(()->{JSONObject p=a.api.profile();String ref=p.optString("avatar","");if(!ref.isEmpty())try{avatar=a.api.avatar(ref);}catch(Exception ignored){}return p;},r->{profile=(JSONObject)r;next.run();});
    }
    /**
     * Corner radius size/2 turns the box into a circle, and clipping to the outline crops the
     * photo to that circle.
     */
    View avatar(int size){
        if(avatar!=null){ImageView v=new ImageView(a);v.setImageBitmap(avatar);v.setScaleType(ImageView.ScaleType.CENTER_CROP);v.setBackground(a.box(MainActivity.SOFT,size/2));v.setClipToOutline(true);return v;}
        // Initials come from the first and last words of the name: "Ada Lovelace" gives "AL", a
        // one-word name such as "cher" gives "C", and an empty name falls back to "R". Locale.ROOT
        // keeps the upper-casing the same on every device locale.
        String name=value(profile,"name");String[] parts=name.split("\\s+");String initials=(name.isEmpty()?"R":parts[0].substring(0,1)+(parts.length>1?parts[parts.length-1].substring(0,1):"")).toUpperCase(Locale.ROOT);
        TextView v=a.text(initials,size/3f,MainActivity.PURPLE,true);v.setGravity(Gravity.CENTER);v.setBackground(a.box(MainActivity.SOFT,size/2));return v;
    }
    /**
     * Card-style row: icon, title, an optional subtitle (left out when empty) and a trailing
     * arrow. The whole card runs the action when tapped.
     */
    void menu(LinearLayout p,String icon,String name,String sub,Runnable action){
        LinearLayout c=a.card(p);LinearLayout row=a.row();MainActivity.Icon ic=a.new Icon(icon,MainActivity.PURPLE);ic.setBackground(a.box(MainActivity.SOFT,12));a.pad(ic,9);row.addView(ic,new LinearLayout.LayoutParams(a.dp(36),a.dp(36)));
        LinearLayout copy=column();copy.setPadding(a.dp(12),0,a.dp(8),0);copy.addView(a.text(name,14,MainActivity.INK,true));if(!sub.isEmpty()){gap(copy,4);copy.addView(a.text(sub,11,MainActivity.MUTED,false));}a.grow(row,copy);row.addView(a.new Icon("arrow",MainActivity.MUTED),new LinearLayout.LayoutParams(a.dp(17),a.dp(17)));c.addView(row);c.setOnClickListener(y->action.run());
    }
    /**
     * Flat list row with a ripple. The subtitle is always added, and the back icon is turned 180
     * degrees to act as a forward chevron. Rows are spaced by an 8dp bottom margin.
     */
    void setting(LinearLayout p,String icon,String name,String sub,Runnable action){
        LinearLayout row=a.row();row.setPadding(a.dp(14),a.dp(15),a.dp(14),a.dp(15));a.ripple(row,Color.WHITE,14);
        MainActivity.Icon ic=a.new Icon(icon,MainActivity.PURPLE);ic.setBackground(a.box(MainActivity.SOFT,12));a.pad(ic,9);row.addView(ic,new LinearLayout.LayoutParams(a.dp(36),a.dp(36)));
        LinearLayout copy=column();copy.setPadding(a.dp(12),0,a.dp(8),0);copy.addView(a.text(name,14,MainActivity.INK,true));gap(copy,5);copy.addView(a.text(sub,11,MainActivity.MUTED,false));a.grow(row,copy);MainActivity.Icon back=a.new Icon("back",MainActivity.MUTED);back.setRotation(180f);row.addView(back,new LinearLayout.LayoutParams(a.dp(18),a.dp(18)));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=a.dp(8);p.addView(row,lp);row.setOnClickListener(y->action.run());
    }

    /**
     * Renders one of three states: signed out, profile loading, or the full account page.
     */
    public void account(){
        a.body.addView(a.text("Account",22,MainActivity.INK,true));gap(a.body,18);
        if(!a.api.authenticated){LinearLayout c=a.card(a.body);title(c,"Sign in to your account");note(c,"View your profile, wallet and payments.");c.addView(a.button("Sign in",true,()->a.login()));gap(c,10);c.addView(a.button("Create account",false,()->register()));return;}
        // The fetch is posted so it starts after this render. It is skipped if the activity is
        // busy or a profile has arrived by then, which avoids duplicate loads. When the profile
        // arrives, a.render() runs account again and reaches the full page.
        if(profile==null){note(a.card(a.body),"Loading your account…");a.body.post(()->{if(!a.busy&&profile==null)requireProfile(()->a.render());});return;}
        LinearLayout c=a.card(a.body);LinearLayout row=a.row();row.addView(avatar(64),new LinearLayout.LayoutParams(a.dp(64),a.dp(64)));LinearLayout copy=column();copy.setPadding(a.dp(14),0,0,0);copy.addView(a.text(value(profile,"name"),19,MainActivity.INK,true));gap(copy,5);copy.addView(a.text(value(profile,"email"),12,MainActivity.MUTED,false));a.grow(row,copy);c.addView(row);gap(c,16);c.addView(a.button("Edit profile",false,()->personal()));
        gap(a.body,8);a.body.addView(a.text("ACCOUNT",10,MainActivity.MUTED,true));gap(a.body,12);
        setting(a.body,"shield","Security","Password and transaction PIN",()->security());gap(a.body,8);a.body.addView(a.text("HELP & INFORMATION",10,MainActivity.MUTED,true));gap(a.body,12);setting(a.body,"grid","Appearance","Light, dark or device setting",()->a.appearance());setting(a.body,"bell","Phone alerts","Permissions and notification test",()->a.alerts.settings());setting(a.body,"history","Help & support","Find help with a payment",()->support());setting(a.body,"brand","About Garberex","App information",()->about());
        // Sign-out wipes the API session, orders, cached lists, snapshot and this object's
        // profile, wallet and avatar, then returns to Home. Nothing from the old session is shown
        // to the next user, and clearing headerLoading lets loadHeader run again.
        gap(a.body,6);a.body.addView(a.button("Sign out",false,()->new AlertDialog.Builder(a).setTitle("Sign out?").setMessage("Your saved order records stay protected on this device.").setNegativeButton("Cancel",null).setPositiveButton("Sign out",(d,w)->{a.api.clear();a.orders.clear();a.vault=null;a.pendingRequest=null;a.pendingKey="";a.recentLoaded=false;a.recentRows=new JSONArray();a.historyLoaded=false;a.historyRows=new JSONArray();a.snapshot=new JSONObject();profile=null;wallet=null;avatar=null;pendingEmail="";headerLoading=false;a.tab="Home";a.render();}).show()));
    }

    /**
     * The sheet is created before the Save button is added because the button's callback must
     * capture it to dismiss it. The email field is read-only, so only the name and phone are sent.
     * An empty name is refused, but an empty phone is allowed. On success the cached profile is
     * changed in place instead of being fetched again.
     */
    public void personal(){requireProfile(()->{
        LinearLayout p=column();a.pad(p,20);LinearLayout head=a.row();head.addView(avatar(70),new LinearLayout.LayoutParams(a.dp(70),a.dp(70)));TextView photo=a.button("Change photo",false,()->pickPhoto());LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,a.dp(46));lp.leftMargin=a.dp(16);head.addView(photo,lp);p.addView(head);gap(p,24);LinearLayout c=a.card(p);EditText name=a.field(c,"Full name","Your name",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS);name.setText(value(profile,"name"));EditText email=a.field(c,"Email address","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);email.setText(value(profile,"email"));email.setEnabled(false);EditText phone=a.field(c,"Phone number","08012345678",InputType.TYPE_CLASS_PHONE);phone.setText(value(profile,"phone"));Dialog sheet=a.sheet("Personal details",p);p.addView(a.button("Save changes",true,()->{String n=name.getText().toString().trim();String ph=phone.getText().toString().trim();if(n.isEmpty()){a.error("Enter your full name.");return;}a.task(()->new JSONObject(a.api.request("POST","/api/profile",new JSONObject().put("name",n).put("phone",ph))),r->{JSONObject o=(JSONObject)r;if(!o.optBoolean("ok")){a.error(o.optString("message","Could not save your profile."));return;}profile.put("name",n).put("phone",ph);sheet.dismiss();a.render();a.toast("Profile updated");});}));
    });}
    /**
     * On API 33 and above the system photo picker is used; older versions open a document chooser
     * limited to openable images. photoSelected accepts only four image types and reads at most 5
     * MB (5 × 1024 × 1024 = 5,242,880 bytes), checking before each 8 KB chunk is written. A
     * bounds-only decode rejects unreadable data, including a null stream that leaves zero bytes.
     * The preview is downsampled against an 800px target: 3000×2000 gives 3000/800 = 3, while
     * 600×400 gives 0, raised to 1. The original bytes are uploaded, and the preview becomes the
     * cached avatar without downloading it again.
     */
    void pickPhoto(){Intent intent=Build.VERSION.SDK_INT>=33?new Intent(MediaStore.ACTION_PICK_IMAGES):new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);intent.setType("image/*");a.startActivityForResult(intent,601);}    public void photoSelected(Uri uri){if(uri==null)return;try{String mime=a.getContentResolver().getType(uri);if(mime==null||!mime.matches("image/(jpeg|png|gif|webp)"))throw new IOException("Choose a JPG, PNG, WEBP or GIF photo.");ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=a.getContentResolver().openInputStream(uri)){byte[] buffer=new byte[8192];int n;while(in!=null&&(n=in.read(buffer))!=-1){if(out.size()+n>5*1024*1024)throw new IOException("Choose a photo under 5 MB.");out.write(buffer,0,n);}}byte[] original=out.toByteArray();BitmapFactory.Options dimensions=new BitmapFactory.Options();dimensions.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(original,0,original.length,dimensions);if(dimensions.outWidth<=0||dimensions.outHeight<=0)throw new IOException("This photo could not be read.");BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=Math.max(1,Math.max(dimensions.outWidth,dimensions.outHeight)/800);Bitmap preview=BitmapFactory.decodeByteArray(original,0,original.length,options);LinearLayout sheetBody=column();a.pad(sheetBody,20);ImageView image=new ImageView(a);image.setImageBitmap(preview);image.setScaleType(ImageView.ScaleType.FIT_CENTER);sheetBody.addView(image,new LinearLayout.LayoutParams(-1,a.dp(220)));gap(sheetBody,18);Dialog sheet=a.sheet("Update photo",sheetBody);sheetBody.addView(a.button("Save photo",true,()->a.task(()->a.api.uploadAvatar(original,mime),result->{avatar=preview;sheet.dismiss();a.toast("Profile photo updated");a.render();})));}catch(Exception e){a.error(e.getMessage());}}
    /**
     * Needs a signed-in user; the sheet only links to the password and PIN forms.
     */
    public void security(){if(!a.api.authenticated){a.login();return;}LinearLayout p=column();a.pad(p,18);menu(p,"shield","Change password","Protect your sign-in",()->password());menu(p,"phone","Transaction PIN","Set or change your purchase PIN",()->pin());a.sheet("Security",p);}
    /**
     * Masks input with both a password input type and a password transformation, for numbers or
     * text.
     */
    EditText secret(LinearLayout p,String label,String hint,boolean digits){EditText e=a.field(p,label,hint,(digits?InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD));e.setTransformationMethod(PasswordTransformationMethod.getInstance());return e;}
    /**
     * Only checks that the new password is non-empty and matches the confirmation; the server
     * judges the current password and returns ok. All three fields are cleared in finally, whether
     * the request succeeds or fails.
     */
    void password(){LinearLayout p=column();a.pad(p,20);EditText current=secret(p,"Current password","",false);EditText next=secret(p,"New password","",false);EditText confirm=secret(p,"Confirm new password","",false);Dialog sheet=a.sheet("Change password",p);p.addView(a.button("Update password",true,()->{String newPassword=next.getText().toString();if(newPassword.isEmpty()||!newPassword.equals(confirm.getText().toString())){a.error("New passwords must match.");return;}a.task(()->{try{return new JSONObject(a.api.request("POST","/api/profile/password",new JSONObject().put("current_password",current.getText().toString()).put("new_password",newPassword)));}finally{a.runOnUiThread(()->{current.setText("");next.setText("");confirm.setText("");});}},r->{JSONObject o=(JSONObject)r;if(!o.optBoolean("ok")){a.error(o.optString("message","Could not update password."));return;}sheet.dismiss();a.toast("Password updated");});}));}
    /**
     * The new PIN must be exactly four digits and match the confirmation. Current PIN and account
     * password are always both sent, even when empty, and the server decides which one applies.
     */
    void pin(){LinearLayout p=column();a.pad(p,20);note(p,"If you already have a PIN, enter it below. For a first PIN, use your account password instead.");EditText current=secret(p,"Current PIN","Leave blank for first setup",true);EditText password=secret(p,"Account password","First PIN setup only",false);EditText next=secret(p,"New four-digit PIN","",true);EditText confirm=secret(p,"Confirm PIN","",true);Dialog sheet=a.sheet("Transaction PIN",p);p.addView(a.button("Save PIN",true,()->{String newPin=next.getText().toString();if(!newPin.matches("[0-9]{4}")||!newPin.equals(confirm.getText().toString())){a.error("Enter matching four-digit PINs.");return;}a.task(()->{try{return new JSONObject(a.api.request("POST","/api/profile/pin",new JSONObject().put("new_pin",newPin).put("current_pin",current.getText().toString()).put("password",password.getText().toString())));}finally{a.runOnUiThread(()->{current.setText("");password.setText("");next.setText("");confirm.setText("");});}},r->{JSONObject o=(JSONObject)r;if(!o.optBoolean("ok")){a.error(o.optString("message","Could not save PIN."));return;}sheet.dismiss();a.toast("PIN updated");});}));}
    /**
     * The transactions entry switches the activity to the Activity tab and renders it instead of
     * opening a sheet.
     */
    public void support(){LinearLayout p=column();a.pad(p,20);title(p,"How can we help?");note(p,"For a pending payment, open its receipt and refresh the status. Avoid starting another payment while the first is uncertain.");menu(p,"history","View my transactions","Find a payment and its reference",()->{a.tab="Activity";a.render();});menu(p,"wallet","Wallet funding","Review your bank-transfer request",()->wallet());note(p,"For account assistance, keep the transaction reference ready when contacting your usual Garberex support channel.");a.sheet("Help & support",p);}
    public void about(){LinearLayout p=column();a.pad(p,24);title(p,"Garberex");note(p,"Airtime, data and everyday payments.");a.receiptField(p,"App version","0.19");a.sheet("About Garberex",p);}
    /**
     * Sets up a public session for the reset endpoint before posting. The sheet closes on any
     * successful response and shows the server's message, or a default one.
     */
    public void forgot(){LinearLayout p=column();a.pad(p,22);title(p,"Reset your password");note(p,"Enter your account email. We’ll send a reset link if it matches an account.");EditText email=a.field(p,"Email address","you@example.com",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);Dialog sheet=a.sheet("Reset password",p);p.addView(a.button("Send reset link",true,()->{String value=email.getText().toString().trim();if(!Patterns.EMAIL_ADDRESS.matcher(value).matches()){a.error("Enter a valid email address.");return;}a.task(()->{a.api.publicSession("/forgot-password");return new JSONObject(a.api.request("POST","/forgot-password",new JSONObject().put("email",value)));},r->{sheet.dismiss();a.toast(((JSONObject)r).optString("message","Check your email."));});}));}
    /**
     * The local check needs a name, a well-formed email and matching passwords. A server reply
     * without ok becomes an IOException, so the success callback is skipped. After a successful
     * sign-up the session is activated, a snapshot is loaded and sign-in is completed with that
     * snapshot. Password fields are cleared in finally either way.
     */
    public void register(){LinearLayout p=column();a.pad(p,22);title(p,"Create your Garberex account");EditText name=a.field(p,"Full name","",InputType.TYPE_CLASS_TEXT);EditText email=a.field(p,"Email address","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);EditText phone=a.field(p,"Phone number","08012345678",InputType.TYPE_CLASS_PHONE);EditText password=secret(p,"Password","",false);EditText confirm=secret(p,"Confirm password","",false);Dialog sheet=a.sheet("Create account",p);p.addView(a.button("Create account",true,()->{String n=name.getText().toString().trim();String e=email.getText().toString().trim();String ph=phone.getText().toString().trim();String pw=password.getText().toString();if(n.isEmpty()||!Patterns.EMAIL_ADDRESS.matcher(e).matches()||!pw.equals(confirm.getText().toString())){a.error("Check your details and matching passwords.");return;}a.task(()->{try{a.api.publicSession("/register");JSONObject response=new JSONObject(a.api.request("POST","/register",new JSONObject().put("name",n).put("email",e).put("phone",ph).put("password",pw)));if(!response.optBoolean("ok"))throw new IOException(response.optString("message","Could not create account."));a.api.activateSession();return a.api.snapshot();}finally{a.runOnUiThread(()->{password.setText("");confirm.setText("");});}},r->{sheet.dismiss();a.finishSignIn(e,(JSONObject)r);a.toast("Account created. Check your email for verification.");});}));}
    /**
     * Completes the second sign-in step with the code, then loads the snapshot for finishSignIn.
     * The code field is cleared whether or not verification succeeds.
     */
    public void mfa(String email){LinearLayout p=column();a.pad(p,22);title(p,"Verify your sign-in");note(p,"Enter your authentication code or recovery code.");EditText code=secret(p,"Verification code","",false);Dialog sheet=a.sheet("Verification",p);p.addView(a.button("Verify",true,()->{String value=code.getText().toString().trim();a.task(()->{try{a.api.finishMfa(value);return a.api.snapshot();}finally{a.runOnUiThread(()->code.setText(""));}},r->{sheet.dismiss();a.finishSignIn(email,(JSONObject)r);});}));}
    /**
     * Fetches the wallet on every call instead of reusing the cached one, so reopening always
     * shows current funding state.
     */
    public void wallet(){requireProfile(()->a.task(()->a.api.wallet(),r->{wallet=(JSONObject)r;showWallet();}));}
    void copy(String label,String data){((ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(label,data));a.toast(label+" copied");}
    /**
     * The balance comes from the activity's snapshot, not the wallet response. In manual mode the
     * amount form is hidden only when settings say configured is false; missing settings still
     * show the form, with an empty hint. Deposits are listed with underscores in their state
     * turned into spaces: "awaiting_transfer" shows as "awaiting transfer". Otherwise any bank
     * accounts are listed with copy buttons, or a button to create one.
     */
    void showWallet(){LinearLayout p=column();a.pad(p,18);LinearLayout balance=a.card(p);balance.addView(a.text("Available balance",12,MainActivity.MUTED,false));gap(balance,8);balance.addView(a.text(ApiClient.money(a.snapshot.optDouble("walletBalance")),30,MainActivity.INK,true));JSONObject status=wallet.optJSONObject("manual_status");JSONObject settings=status==null?new JSONObject():status.optJSONObject("settings");if(wallet.optBoolean("manual")){LinearLayout request=a.card(p);title(request,"Add money by bank transfer");note(request,"Reserve an exact amount, confirm your sending account, then transfer using your bank app.");if(settings!=null&&!settings.optBoolean("configured")){note(request,"Funding account details are not configured yet.");}else{EditText amount=a.field(request,"Amount (NGN)",settings==null?"":ApiClient.money(settings.optDouble("min_amount")),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);a.formatAmount(amount);request.addView(a.button("Continue",true,()->reserve(amount)));}JSONArray deposits=status==null?null:status.optJSONArray("deposits");if(deposits!=null)for(int i=0;i<deposits.length();i++){JSONObject deposit=deposits.optJSONObject(i);if(deposit!=null)menu(p,"wallet",ApiClient.money(deposit.optDouble("exact_amount")),deposit.optString("state").replace('_',' '),()->deposit(deposit));}}else{JSONArray accounts=wallet.optJSONArray("accounts");if(accounts!=null&&accounts.length()>0)for(int i=0;i<accounts.length();i++){JSONObject account=accounts.optJSONObject(i);if(account==null)continue;LinearLayout item=a.card(p);title(item,account.optString("bank_name"));TextView number=a.text(account.optString("account_number"),26,MainActivity.INK,true);number.setTextIsSelectable(true);item.addView(number);gap(item,8);note(item,account.optString("account_name"));item.addView(a.button("Copy account number",false,()->copy("Account number",account.optString("account_number"))));}else{LinearLayout request=a.card(p);note(request,"Create your bank-transfer account to add money.");request.addView(a.button("Create funding account",true,()->createAccount()));}}
        // Refresh reloads the snapshot, and with it the balance, then closes this sheet and runs
        // wallet() to fetch and show the wallet again. The draft key uses the lower-cased profile
        // email, so each account keeps its own funding draft.
        gap(p,10);Dialog sheet=a.sheet("Wallet",p);p.addView(a.button("Refresh wallet",false,()->a.task(()->a.api.snapshot(),r->{a.snapshot=(JSONObject)r;sheet.dismiss();wallet();})));}    String draftKey(){return "funding-draft-"+value(profile,"email").toLowerCase(Locale.ROOT);}
    /**
     * The saved key and amount let a retried reservation reuse the same idempotency key. Commas
     * are removed before parsing, so "12,500.50" becomes 12500.5; non-finite or non-positive
     * amounts are refused. The key is written with commit so it is stored before the request
     * starts. A stored draft whose amount text differs blocks the request. The draft is removed
     * once the server answers, ok or not, so only a request lost on the way (a timeout or a
     * dropped connection) keeps its key for the retry.
     */
    void reserve(EditText amountField){try{String amountText=amountField.getText().toString().replace(",","");double amount=Double.parseDouble(amountText);if(!Double.isFinite(amount)||amount<=0)throw new Exception("Enter a valid amount.");SharedPreferences prefs=a.getSharedPreferences("funding",Context.MODE_PRIVATE);String key=prefs.getString(draftKey(),"");if(key.isEmpty()){key=UUID.randomUUID().toString();if(!prefs.edit().putString(draftKey(),key).putString(draftKey()+"-amount",amountText).commit())throw new Exception("Could not save your funding request.");}else if(!prefs.getString(draftKey()+"-amount","").equals(amountText))throw new Exception("Refresh and review your earlier funding request before changing the amount.");String idempotencyKey=key;a.task(()->{try{return new JSONObject(a.api.request("POST","/api/wallet/manual/reserve",new JSONObject().put("amount",amount).put("idempotency_key",idempotencyKey)));}catch(InterruptedIOException|SocketException e){throw e;}catch(IOException e){return new JSONObject().put("message",e.getMessage());}},r->{JSONObject o=(JSONObject)r;prefs.edit().remove(draftKey()).remove(draftKey()+"-amount").apply();if(!o.optBoolean("ok")){a.error(o.optString("message","Could not reserve amount."));return;}JSONObject deposit=o.getJSONObject("deposit");deposit(deposit);});}catch(Exception e){a.error(e.getMessage());}}
    void deposit(JSONObject deposit){LinearLayout p=column();a.pad(p,20);String state=deposit.optString("state");String reference=deposit.optString("reference");title(p,ApiClient.money(deposit.optDouble("exact_amount")));note(p,state.replace('_',' '));a.receiptField(p,"Reference",reference);if(!value(deposit,"receiving_account_number").isEmpty()){a.receiptField(p,"Bank",value(deposit,"receiving_bank_name"));a.receiptField(p,"Account name",value(deposit,"receiving_account_name"));a.receiptField(p,"Account number",value(deposit,"receiving_account_number"));p.addView(a.button("Copy account number",false,()->copy("Account number",value(deposit,"receiving_account_number"))));gap(p,12);a.receiptField(p,"Transfer deadline",value(deposit,"expires_at"));}Dialog sheet=a.sheet("Bank transfer",p);if(state.equals("awaiting_sender")||state.equals("reserved")){EditText name=a.field(p,"Sending account name","Name on your bank account",InputType.TYPE_CLASS_TEXT);EditText bank=a.field(p,"Sending bank","",InputType.TYPE_CLASS_TEXT);p.addView(a.button("Confirm sender details",true,()->a.task(()->new JSONObject(a.api.request("POST","/api/wallet/manual/sender",new JSONObject().put("reference",reference).put("sender_account_name",name.getText().toString().trim()).put("sender_bank_name",bank.getText().toString().trim()))),r->{JSONObject o=(JSONObject)r;if(!o.optBoolean("ok")){a.error(o.optString("message","Could not save sender details."));return;}sheet.dismiss();deposit(o.getJSONObject("deposit"));})));}
        // Marking a deposit as paid needs a confirmation dialog first. The server's returned
        // deposit is then shown in a new sheet.
        if(state.equals("awaiting_transfer")){note(p,"Transfer the exact amount shown. Your wallet is credited only after approval.");p.addView(a.button("I have transferred",true,()->new AlertDialog.Builder(a).setTitle("Confirm transfer").setMessage("Confirm only after sending the exact amount from your bank.").setNegativeButton("Not yet",null).setPositiveButton("Confirm",(d,w)->a.task(()->new JSONObject(a.api.request("POST","/api/wallet/manual/paid",new JSONObject().put("reference",reference))),r->{JSONObject o=(JSONObject)r;if(!o.optBoolean("ok")){a.error(o.optString("message","Could not confirm your transfer."));return;}sheet.dismiss();deposit(o.getJSONObject("deposit"));})).show()));}
        // Refresh closes this sheet and fetches the wallet again, so the user returns to the
        // wallet list, not this deposit.
        gap(p,12);p.addView(a.button("Refresh status",false,()->{sheet.dismiss();wallet();}));}
    /**
     * Both values must be exactly eleven digits. The fields are cleared in finally whether or not
     * the request succeeds. On success the wallet is fetched again so the new account appears.
     */
    void createAccount(){LinearLayout p=column();a.pad(p,20);note(p,"Your bank-transfer account requires identity verification. Enter your own details.");EditText bvn=secret(p,"BVN","11 digits",true);EditText nin=secret(p,"NIN","11 digits",true);Dialog sheet=a.sheet("Create funding account",p);p.addView(a.button("Create account",true,()->{String b=bvn.getText().toString();String n=nin.getText().toString();if(!b.matches("[0-9]{11}")||!n.matches("[0-9]{11}")){a.error("Enter an 11-digit BVN and NIN.");return;}a.task(()->{try{return new JSONObject(a.api.request("POST","/api/wallet/account",new JSONObject().put("bvn",b).put("nin",n)));}finally{a.runOnUiThread(()->{bvn.setText("");nin.setText("");});}},r->{JSONObject o=(JSONObject)r;if(!o.optBoolean("ok")){a.error(o.optString("message","Could not create funding account."));return;}sheet.dismiss();wallet();});}));}
}
