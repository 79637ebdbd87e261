package de.torlatec.android.tools.logconsole;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.torlatec.android.tools.R;
import de.torlatec.android.tools.storage.PropertyStorage;

import java.util.ArrayList;

/**
 * Shows each log line as a TextView and forwards typed commands to the service. After a restart
 * the earlier lines come back from the Bundle or from PropertyStorage.
 */
public class LogConsoleActivity extends Activity  implements View.OnKeyListener {
	
	private static final String BUNDLE_MESSAGES = "MESSAGES";
	
	static String tag = "LogConsole";

	ServiceConnection serviceConnection;
	LogConsoleService logConsole;
    LinearLayout logLayout;
    EditText commandInput;
    Button commandButton;
    ScrollView scrollView;
    
    /** 
     * Static call to invoke LogConsole as a common Activity (from one of your own Activities)
     * @param yourActivity - the Activity which needs to start the LogConsole
     */
    public static void showLogConsole (Activity yourActivity) {
    	Intent intent = new Intent(yourActivity.getApplicationContext(), LogConsoleActivity.class);
    	yourActivity.startActivity(intent);
	}

    
    // Stores the texts of all shown messages in the bundle
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      
    	Log.w (tag, "... STORING OLD DATA");
    	
    	// prepare the data of all TextViews
    	ArrayList<String> messages = new ArrayList<String>();
    	// Every child of logLayout must be a TextView holding its text as a String for these
    	// casts.
    	for (int i=0; i<logLayout.getChildCount(); i++) {
    		TextView tv = (TextView)(logLayout.getChildAt(i));
    		messages.add((String)(tv.getText()));
    	}
    	
        // Read back in onCreate, which prefers this Bundle over the stored copy.
        savedInstanceState.putStringArrayList(BUNDLE_MESSAGES, messages);
        super.onSaveInstanceState(savedInstanceState);
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i (tag, "CREATE");
        
        Intent intent = new Intent(getApplicationContext(), LogConsoleService.class);
        
        serviceConnection = new ServiceConnection() {
        	public void onServiceDisconnected(ComponentName name) {
		    	logConsole = null;
		    }
			
			
			
			// Runs on the main thread after onCreate has returned, so logLayout is set when the
			// service pushes its buffered lines.
			public void onServiceConnected(ComponentName name, IBinder service) {
				logConsole = ((LogConsoleService.LogConsoleBinder)service).getService();
				logConsole.setLogConsoleActivity (LogConsoleActivity.this);
		    }
		};
		                    
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);      
		
		
		setContentView(R.layout.logconsole);

		Log.i (tag, "Start Activity");
		
		logLayout = (LinearLayout)findViewById (R.id.logLayout);
		commandInput = (EditText)findViewById(R.id.commandInput);
		commandButton = (Button)findViewById(R.id.commandButton);
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		
		
		// The empty text also drives afterTextChanged, which returns early on empty input.
		commandInput.setText("");
		commandInput.setHint("Enter 'help' for info");
		commandInput.setEnabled(true);
		
		commandInput.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
		
		
		commandButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCommandButtonClicked();
			}
		});
		
		// trap the ENTER key in the edit box with a TextWatcher, so the command can also be sent via Enter key
		commandInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			// A newline typed at the end sends the command. trim in onCommandButtonClicked removes
			// it again.
			public void afterTextChanged(Editable arg0) {
				// ON RETURN: Trap as command
				try {
					String text = arg0.toString();
					// Clearing the box after sending lands here with empty text, and charAt would
					// fail on it.
					if(text.length() == 0) return;
					char lastChar = text.charAt(text.length()-1);
					if (lastChar == 10) commandButton.performClick();
					
				} catch (Exception e) {Log.e(tag, "ERROR on Filtering for RETURN", e);}
			}
		});
		
		    	
		
		  // rebuild my stuff on Activity start
		  ArrayList<String> data = null;
		
		  // A Bundle exists after a configuration change. Otherwise the copy saved by onDestroy is
		  // used.
		  if (savedInstanceState != null) {
			  Log.w (tag, "TRY TO RECONSTRUCT OLD DATA FROM BUNDLE");
			  data = savedInstanceState.getStringArrayList(BUNDLE_MESSAGES);
			  if (data == null) Log.w (tag, "DATA NOT IN BUNDLE");
		  }
		  else  {
			  Log.w (tag, "TRY TO RECONSTRUCT OLD DATA FROM DATABASE");
			  PropertyStorage db = new PropertyStorage(this);
			  Object odata = db.readObject(BUNDLE_MESSAGES);
			  // onDestroy stores an ArrayList of Strings under this key.
			  if (odata != null) data = (ArrayList<String>)odata; 
			  else Log.w (tag, "DATA NOT IN DB");
			  db.close();
		  }
		
		// Without restored lines there is no session marker and no initial scroll.
		if (data == null || data.size() == 0) return;

		Log.w (tag, "REBUILDING DATA");
		for (String string : data) {
				TextView tv = new TextView (this);						
				tv.setText(string);
				// Lines starting with "<" were commands (see enterCommand) and keep their darker
				// background.
				if (string.startsWith("<")) {
					tv.setBackgroundColor (Color.DKGRAY);
				} else tv.setBackgroundColor (Color.BLACK);
				logLayout.addView (tv);
				
		}
		// Separates the restored lines from this session's output.
		TextView tv = new TextView (this);						
		tv.setText("--- SESSION MARKER ---");
		tv.setBackgroundColor (Color.GRAY);
		logLayout.addView (tv);
		
		// set the scrollview after showing / locating the button to the end of the view
   	 	scrollView.post(new Runnable () {
		   public void run() {
			   scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		   }
	   	});
	
    }
  
  // call this method if Command Button is clicked
  // this action removes the keyboard, and sends the Command wise to the Activity (via Service)
  public void onCommandButtonClicked() {
	  // Removes the trailing newline when the command was sent with Enter.
	  String text = commandInput.getText().toString().trim();
	  commandInput.setText("");
	  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	  imm.hideSoftInputFromWindow(commandInput.getWindowToken(), 0);
	  enterCommand(text);
  }
	
  
  // sends the command when ENTER is pressed; the key event is not consumed
  public boolean onKey (View v, int keyCode, KeyEvent event)
  {
      if (event.getAction() == KeyEvent.ACTION_DOWN)
      {
          if (keyCode == KeyEvent.KEYCODE_ENTER)
          {
          	onCommandButtonClicked();
          }
      }
      return false;
  }
	
  @Override
  public void onDestroy () {
	  
	   // first save the messages in database to be able to later rebuild the logging even if the Activity got killed in meantime
	  ArrayList<String> messages = new ArrayList<String>();
  	  // Saved before unbinding so the next onCreate without a Bundle can restore the lines.
  	  for (int i=0; i<logLayout.getChildCount(); i++) {
  		  TextView tv = (TextView)(logLayout.getChildAt(i));
  		  messages.add((String)(tv.getText()));
  	  }
  	  PropertyStorage db = new PropertyStorage(this);
  	  db.storeObject(BUNDLE_MESSAGES, messages);
  	  db.close();
	    
  	  Log.i (tag, "DESTROY");
	  if (logConsole != null && logConsole.logConsoleActivity == this) logConsole.setLogConsoleActivity(null); // later lines wait in the service's buffer
	  unbindService(serviceConnection);
	  super.onDestroy();
  }
  
  

  // process a user entered command
  private void enterCommand (String command) {
	  TextView text= new TextView (this);
	  text.setText("< "+command);
	  text.setBackgroundColor (Color.DKGRAY);
	  // Removes only one view per added line. A longer restored list therefore keeps its length
	  // instead of shrinking to 101.
	  if (logLayout.getChildCount() > 100) logLayout.removeViewAt(0);
			  
	  logLayout.addView (text);
	  
	  Log.i (tag, "COMMAND: '"+command+"'");
	  
	  // set the scrollview after showing / locating the button to the end of the view
  	 	scrollView.post(new Runnable () {
	   public void run() {
		   scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	   }
  	});

  	 	
  	// callback of the main Activity
  	 if (logConsole != null) logConsole.command(command);
  	 
  	 
  	 commandInput.requestFocus();
  	 
  }

  	// show a log line in the console
  public void log (String logStr) {
	  TextView text= new TextView (this);
	  text.setText(logStr);
	  
	  text.setBackgroundColor (Color.BLACK);
	  // Same limit as in enterCommand.
	  if (logLayout.getChildCount() > 100) logLayout.removeViewAt(0);
	  logLayout.addView (text);
	  
	  Log.i (tag, "LOG: '"+logStr+"'");
	  
	  // set the scrollview after showing the new value to the end of the view
  	 	scrollView.post(new Runnable () {
	   public void run() {
		   scrollView.fullScroll(ScrollView.FOCUS_DOWN);
	   }
  	});
  	 	
  	commandInput.requestFocus();
  	 
  }


 
}
