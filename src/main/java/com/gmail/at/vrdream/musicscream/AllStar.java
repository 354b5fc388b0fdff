/*
 * Loads a fixed list of songs, plays the chosen one and animates the album cover. IniDataTask
 * fetches one page per song in the background, pulls the song address out of it with getHtml and
 * getField, and fills lstSongItem. When all fetches finish, it binds SongListAdapter to the list
 * view. Each row's button either stops the shared player mp or swaps in a fresh player and starts
 * a playMusicTask on it. The back key opens a menu dialog whose rows open links, close the dialog
 * or kill the process.
 */
package com.gmail.at.vrdream.musicscream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AllStar extends Activity {

	/**
	 * Rebuilt on every showExitDlg call; the menu's click handler reads this field to dismiss the
	 * current dialog.
	 */
	AlertDialog mExitDlg;
	AlertDialog mGameOverDlg;	

	/**
	 * Replaced with a fresh instance before each new song; the playMusicTask started for that song
	 * keeps both and releases the old one once any earlier task is done with it.
	 */
	private MediaPlayer mp = new MediaPlayer();
	
	/**
	 * Each map holds the strings "songname" and "songurl". IniDataTask fills the list on a
	 * background thread, then the same list object is handed to the adapter.
	 */
	final ArrayList<HashMap<String, Object>> lstSongItem = new ArrayList<HashMap<String, Object>>();
    @Override
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
      
        // Assigned before any listener or task can run, because the cover click, the play buttons
        // and playMusicTask all animate imgv.
        imgv = findViewById(R.id.album_cover);
		imgv.setBackgroundResource(R.drawable.album_cover);
		
        // The song list has no adapter until every page has been fetched, so nothing is listed
        // until then.
        new IniDataTask().execute(1);

        imgv.setOnClickListener(new ImageView.OnClickListener(){

    			
    			@SuppressWarnings("static-access")
    			public void onClick(View v) {
    				int randType = R.anim.slide_in_left;
    				// nextInt(6) gives 0 to 5, and 5 matches no branch, so it keeps the default.
    				// Slide-in-left and alpha_scale_rotate therefore each come up two times in
    				// six.
    				int n =  new Random().nextInt(6);
    				if(n==0){
    					randType = R.anim.slide_in_left;
    				}else if(n==1){
    					randType = R.anim.alpha_scale_rotate;
    				}else if(n==2){
    					randType = R.anim.slide_in_right;
    				}else if(n==3){
    					randType = R.anim.alpha_scale_rotate;
    				}else if(n==4){
    					randType = R.anim.grow_fade_in_center;
    				}
    				Animation anim2 = AnimationUtils.loadAnimation(AllStar.this,randType);
    				// Overrides whatever duration the animation resource defines, so every effect
    				// lasts 400 ms.
    				anim2.setDuration(400);
    				imgv.startAnimation(anim2);
    			}
    			
    		});

        
      
    }	
    
	/**
	 * Sends a GET, copies the body byte by byte into memory, decodes it with the platform default
	 * charset and returns the extracted song address. If any step throws, the body stays "", so
	 * the result is "".
	 */
	private String getHtml(String url) {

		String sHtml = "";
		DefaultHttpClient hc = new DefaultHttpClient();
		try {
			HttpGet requestMethod = new HttpGet();
			URI uri = URI.create(url);
			requestMethod.setURI(uri);
			HttpResponse r;

			// A blocking network call, so it must run off the main thread, as it does inside
			// IniDataTask.
			r = hc.execute(requestMethod);

			HttpEntity he = r.getEntity();
			InputStream in = he.getContent();

			BufferedInputStream bis = new BufferedInputStream(in);

			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int result = bis.read();
			while (result != -1) {
				buf.write(result);

				result = bis.read();
			}
			sHtml = new String(buf.toByteArray());
			in.close();
			buf.close();
		} catch (Exception e) {
		} finally {
			// Closes the connection even when the read fails partway.
			hc.getConnectionManager().shutdown();
		}
		// The page embeds the actual song address in a script variable
		return getField(sHtml, "iask_music_song_url=\"",
				"\";");
	}
	
	/**
	 * Returns the text between the first startMarker and the next endMarker after it, with tags,
	 * tabs, "&nbsp;" and "&gt;" removed; returns "" when either marker is missing.
	 */
	public String getField(String htmlcontent, String startMarker, String endMarker) {
		String field = "";
		try {
			int m = htmlcontent.indexOf(startMarker);
			if (m == -1) {
				return "";
			}
			// The cut ends at the first endMarker after startMarker.
			int n = htmlcontent.indexOf(endMarker, m + startMarker.length());
			if (n == -1) {
				return "";
			}
			// For "a=\"x.mp3\";" with startMarker "a=\"" and endMarker "\";", field becomes
			// "x.mp3\";" and then "x.mp3".
			field = htmlcontent.substring(m + startMarker.length());
			n = field.indexOf(endMarker);
			field = field.substring(0, n);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Strips anything shaped like <...> or </...> and trims the ends; tabs and the two
		// entities are removed only after trimming.
		field = field.replaceAll("</*[^>]+>", "").trim();
		field = field.replaceAll("\t", "");
		field = field.replaceAll("&nbsp;", "");
		field = field.replaceAll("&gt;", "");

		return field;
	}	
	
	/**
	 * The back key is consumed here and opens the menu instead of closing the activity; other keys
	 * go to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bHandled = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			showExitDlg();
			bHandled = true;
		}

		return bHandled ? bHandled : super.onKeyDown(keyCode, event);
	}	
	
	/** Releases the player after any playMusicTask still using it, as tasks run one at a time. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		final MediaPlayer player = mp;
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				player.release();
			}
		});
	}
	
	public void showExitDlg()
	{
		
		
		View vc;
		
		// No parent is passed, because the dialog supplies the container through setView.
		vc = LayoutInflater.from(this).inflate(R.layout.popup_lv, null);
		
		mExitDlg = new AlertDialog.Builder(this).setView(vc).create();

		
		 ListView lv = vc.findViewById(R.id.lv);

		 ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();  
		 HashMap<String, Object> rec1 = new HashMap<String, Object>();
		 HashMap<String, Object> rec2 = new HashMap<String, Object>();
		 HashMap<String, Object> rec3 = new HashMap<String, Object>();
		 HashMap<String, Object> rec4 = new HashMap<String, Object>();
		 
		 // Rows are added in a fixed order, and the click handler below depends on it: 0 more
		 // albums, 1 exit, 2 back, 3 the other app.
		 rec1.put("img", R.drawable.album);
		 rec1.put("name", "More Album");
		 menuItems.add(rec1);
		 rec2.put("img",R.drawable.ic_menu_close_clear_cancel);
		 rec2.put("name", "Exit");
		 menuItems.add(rec2);
		 rec3.put("img",R.drawable.ic_menu_revert);
		 rec3.put("name", "Back");
		 menuItems.add(rec3);
		 rec4.put("img",R.drawable.app2);
		 rec4.put("name", "Locoroco Mini");
		 menuItems.add(rec4);
		
		 // The "img" value fills img_icon and the "name" value fills tv_name in each popup_lv_item
		 // row.
		 SimpleAdapter saImageItems = new SimpleAdapter(this, 
				    menuItems, 
				    R.layout.popup_lv_item, 
				    new String[] {"img","name"}, 
				    new int[] {R.id.img_icon, R.id.tv_name} 
				    );
		 lv.setAdapter(saImageItems);
		 lv.setBackgroundColor(Color.BLACK);
		 lv.setItemsCanFocus(true);
		 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 public void onItemClick(AdapterView<?> parent, View view,
					 int position, long id) {
				 // Row 0 calls showMoreApp(2) and row 3 calls showMoreApp(0); those rows leave the
				 // dialog open.
				 if (position==0)
				 {
					 showMoreApp(2);
				 }
				 else if (1 == position)
				 {
					 mExitDlg.dismiss();
					 exitApp();
					 
				 }
				 else if (2 == position)
				 {
					 mExitDlg.dismiss();
				 }
				 else if (3 == position)
				 {
					 showMoreApp(0);
				 }
			 }
		 });
		 
		 mExitDlg.show();
	}
	
	
	public void exitApp()
	{
		// Ends the whole process at once instead of finishing the activity, so no further
		// lifecycle callbacks run.
		android.os.Process.killProcess(android.os.Process.myPid()); 

	}
	
	/**
	 * A selIndex of 1 or 2 picks one of the two search pages, and any other value falls through to
	 * the details URI. startActivity throws ActivityNotFoundException if nothing on the device
	 * handles the URI.
	 */
	void showMoreApp(int selIndex)
	{
		String url;

		if (selIndex==1)
		{
			url = "http://market.android.com/search?q=pub:\"Example Studio\"";
		}
		else if (selIndex == 2)
		{
			url = "http://market.android.com/search?q=pub:\"Example Albums\"";
		}
		else
		{
			url = "market://details?id=com.feasy.jewels.locoroco";
		}
		
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(intent);
		
	}	
	
    /**
     * Builds lstSongItem off the main thread, then attaches the adapter on the main thread in
     * onPostExecute.
     */
    private class IniDataTask extends AsyncTask<Integer, Integer, Long>{
        @Override
        protected void onPreExecute(){
            Toast.makeText(AllStar.this, "Loading songlist...", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Long doInBackground(Integer... urls) {
            long totalSize = 0;

            // Paired by index with songurllist, so an added song needs its URL at the same
            // position in the other array.
            String songnamelist[] = {"Let It Die","Let Me Here You Scream","Soul Sucker","Life Won't Wait","Diggin' Me Down","Crucify","Fearless","Time","I Want It More","Latimer's Mercy","I Love You All"}; 
            
            String songurllist[] = {"http://down.v.iask.com/ask_n.php?oid=1657150&pid=707",
            						"http://down.v.iask.com/ask_n.php?oid=1657145&pid=707",
            						"http://down.v.iask.com/ask_n.php?oid=1657151&pid=707",
            						"http://down.v.iask.com/ask_n.php?oid=1657149&pid=707",
            						"http://down.v.iask.com/ask_n.php?oid=1657146&pid=707",
            						"http://down.v.iask.com/ask_n.php?oid=1657143&pid=707",
            						"http://down.v.iask.com/ask_n.php?oid=1657147&pid=707",
            						"http://down.v.iask.com/ask_n.php?oid=1657142&pid=707",
            						"http://down.v.iask.com/ask_n.php?oid=1657152&pid=707",
            						"http://down.v.iask.com/ask_n.php?oid=1657148&pid=707",
            						"http://down.v.iask.com/ask_n.php?oid=1657144&pid=707"};           

            for(int i = 0; i < songnamelist.length; i++){
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("songname", songnamelist[i]);
                // Each song costs one blocking fetch, done in sequence, so the list waits for all
                // eleven requests. A failed fetch stores "".
                map.put("songurl", getHtml(songurllist[i]));
                lstSongItem.add(map);                	
                
            }

            return totalSize;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Long result) {
        	
        	// Runs on the main thread only after doInBackground returns, so lstSongItem is
        	// complete before the adapter sees it.
        	ListView listview = findViewById(R.id.songlist_lv);
        	SongListAdapter adap = new SongListAdapter(AllStar.this,lstSongItem);
            listview.setAdapter(adap);            
            
        }
    }
    

	ImageView imgv = null;
	
    /**
     * Shows one row per map in the given list, each with the song name, a fixed image and a
     * play/stop button.
     */
    public class SongListAdapter extends BaseAdapter{

        private LayoutInflater mInflater = null;
        private Context mcContext = null;
        private ArrayList mcData = null;
        private Integer[] mImageIds = {  };
        
        public SongListAdapter(Context c,ArrayList resultistitem
        		){        
            mcContext = c;
            mcData = resultistitem;
            mInflater = LayoutInflater.from(mcContext);
        }

        @Override
        public int getCount() {
            return mcData.size();
        }

        @Override
        public Object getItem(int position) {
            return mcData.get(position);
        }

        @Override
        public long getItemId(int id) {
            // The position itself serves as the row id.
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	// Get data set item for current position
            final HashMap<String, Object> map = (HashMap<String, Object>)mcData.get(position); 
            
            // Inflate item layout and setup Views
            convertView = mInflater.inflate(R.layout.songlist_lv, null);
            // A new row view is inflated on every call and the recycled one is ignored, so a label
            // set by an earlier click is lost when the row is rebuilt.
            TextView songname = convertView.findViewById(R.id.songname);
            songname.setText((map.get("songname").toString()));
            ImageView ARTISTPHOTO = convertView.findViewById(R.id.ARTISTPHOTO);
            ARTISTPHOTO.setImageResource(R.drawable.butx_test);
            
            //play songs            
            final Button playbtn = convertView.findViewById(R.id.playbtn);
            playbtn.setOnClickListener(new View.OnClickListener() {        			
    			public void onClick(View v) {
    				try{

    	        		int randType = R.anim.slide_in_left;
    	        		int n =  new Random().nextInt(6);

    	        		if(n==0){
    	        			randType = R.anim.slide_in_left;
    	        		}else if(n==1){
    	        			randType = R.anim.alpha_scale_rotate;
    	        		}else if(n==2){
    	        			randType = R.anim.slide_in_right;
    	        		}else if(n==3){
    	        			randType = R.anim.alpha_scale_rotate;
    	        		}else if(n==4){
    	        			randType = R.anim.grow_fade_in_center;
    	        		}
    	        		
    					Animation anim2 = AnimationUtils.loadAnimation(AllStar.this,randType);
    					anim2.setDuration(400);
    					imgv.startAnimation(anim2);
    				
    				//play music
    				
    				if (mp.isPlaying()){
    					mp.stop();
    					playbtn.setText("Play");
    					
    				}else{
    					// Order matters here. mp must point to the new player before the task is
    					// built, because the task's player field copies mp when it is created, and
    					// the old player goes to the task to be released.
    					MediaPlayer old = mp;
    					mp = new MediaPlayer();
    					
    					new playMusicTask(old).execute(map.get("songurl").toString());
    					playbtn.setText("Stop");
    					
    				}
    				
    				}catch(Exception ex){
    					
    				}
    				
    			}    					
            });

            
            return convertView;
            
        }//end method
  
    }
    
    /**
     * Releases the old player, then sets the address on the player that mp held when the task was
     * made, prepares it and starts playback, then animates the cover. Tasks run one at a time, so
     * no player is released while an earlier task still prepares it.
     */
    private class playMusicTask extends AsyncTask<String, Integer, Long>{
        /**
         * Field initializers run during construction, so this captures the player assigned to mp
         * just before the task was created.
         */
        private final MediaPlayer player = mp;
        private final MediaPlayer old;

        playMusicTask(MediaPlayer old) {
            this.old = old;
        }
        @Override
        protected void onPreExecute(){

            Toast.makeText(AllStar.this, "Loading...", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected Long doInBackground(String... urls) {
            
        	 // Release happens inside the task rather than on click. Serial execution keeps it
        	 // from running while an earlier task is still preparing this same player.
        	 old.release();
        	 try {
				player.setDataSource(urls[0]);
			
	            // prepare() blocks until the stream is ready, which is why it runs in
	            // doInBackground.
	            player.prepare();
	            player.start();
			   
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

             // onPostExecute receives this null and does not read it.
             return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            
    		// Runs whether or not playback started, because doInBackground catches its exceptions
    		// and returns normally.
    		int randType = R.anim.slide_in_left;
    		int n =  new Random().nextInt(6);
    		if(n==0){
    			randType = R.anim.slide_in_left;
    		}else if(n==1){
    			randType = R.anim.alpha_scale_rotate;
    		}else if(n==2){
    			randType = R.anim.slide_in_right;
    		}else if(n==3){
    			randType = R.anim.alpha_scale_rotate;
    		}else if(n==4){
    			randType = R.anim.grow_fade_in_center;
    		}
    				Animation anim2 = AnimationUtils.loadAnimation(AllStar.this,randType);
    				anim2.setDuration(400);
    				imgv.startAnimation(anim2);
        }
    }
}//end all Star
