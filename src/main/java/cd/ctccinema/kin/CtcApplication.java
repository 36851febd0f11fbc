/*
 * Sets up OneSignal push when the app starts, but only when the configured app ID has the
 * 36-character hex-and-hyphen shape. It tags the user and turns each notification tap into an
 * Intent that opens MainActivity, carrying the announcement fields as extras. The image URL for
 * that Intent comes from notificationImage, which checks the additional-data keys first and then
 * the raw payload. Any failure during push setup is logged and swallowed, so the rest of the app
 * still starts.
 */
package cd.ctccinema.kin;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.onesignal.OneSignal;

import org.json.JSONObject;

public final class CtcApplication extends Application {
    static final String TAG="CTC-Push";
    private static final String ONESIGNAL_APP_ID="00000000-0000-0000-0000-000000000000";

    static String notificationImage(JSONObject advanced,String rawPayload){
        JSONObject extras=advanced!=null?advanced:new JSONObject();
        String value=firstHttpsImage(extras.optString("ctc_image_url",""),extras.optString("image_url",""),extras.optString("image",""));
        if(!value.isEmpty())return value;
        try{
            JSONObject raw=new JSONObject(rawPayload!=null?rawPayload:"{}");
            return firstHttpsImage(raw.optString("bicon",""),raw.optString("big_picture",""),raw.optString("bigPicture",""));
        }catch(Exception ignored){return "";}
    }

    private static String firstHttpsImage(String...values){
        for(String candidate:values){
            if(candidate==null||candidate.length()>2048)continue;
            try{
                Uri uri=Uri.parse(candidate.trim());
                if("https".equalsIgnoreCase(uri.getScheme())&&uri.getHost()!=null&&!uri.getHost().isEmpty()&&uri.getUserInfo()==null)return candidate.trim();
            }catch(Exception ignored){}
        }
        return "";
    }

    static boolean enabled(){
        // The pattern checks only length and character set, not where the hyphens sit.
        return !ONESIGNAL_APP_ID.isEmpty()&&ONESIGNAL_APP_ID.matches("[0-9a-fA-F-]{36}");
    }

    @Override public void onCreate(){
        super.onCreate();
        if(!enabled()){Log.w(TAG,"OneSignal App ID absent : app utilisable, push natif inactif.");return;}
        try{
            OneSignal.initWithContext(this,ONESIGNAL_APP_ID);
            OneSignal.getUser().addTag("ctc_channel","android_native");
            // Runs on each notification tap, using this Application as the context for the Intent.
            OneSignal.getNotifications().addClickListener(event->{
                JSONObject data=event.getNotification().getAdditionalData();
                if(data==null)data=new JSONObject();
                Intent intent=new Intent(this,MainActivity.class);
                // NEW_TASK is needed because startActivity is called from a non-Activity context.
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top instead of
                // stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                // Falls back to ctc_push when ctc_notice_id is absent, and is capped at 100 chars.
                String noticeId=data.optString("ctc_notice_id",data.optString("ctc_push",""));
                if(noticeId.length()>100)noticeId=noticeId.substring(0,100);
                intent.putExtra("announcement_id",noticeId);
                // Missing custom keys fall back to the notification's own title and body.
                intent.putExtra("announcement_title",data.optString("ctc_title",event.getNotification().getTitle()));
                intent.putExtra("announcement_message",data.optString("ctc_message",event.getNotification().getBody()));
                intent.putExtra("announcement_kind",data.optString("ctc_kind","general"));
                // optInt gives 0 for missing or non-numeric values, and max clamps negatives to 0.
                intent.putExtra("movie_id",Math.max(0,data.optInt("ctc_movie_id",0)));
                intent.putExtra("session_id",Math.max(0,data.optInt("ctc_session_id",0)));
                String imageUrl=notificationImage(data,event.getNotification().getRawPayload());
                intent.putExtra("announcement_image_url",imageUrl);
                Log.d(TAG,"Clic push : image "+(imageUrl.isEmpty()?"absente":"disponible"));
                startActivity(intent);
            });
        }catch(Exception e){Log.e(TAG,"Initialisation push impossible; le catalogue reste disponible.",e);}    
    }
}
