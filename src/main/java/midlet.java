/*
 * Runs the MIDlet lifecycle, switches between the menu, game and help screens, and keeps a few
 * settings as statics stored in a record store named pref. At most one screen object exists at a
 * time, because showScreen drops all three references before building the requested one.
 * loadSettings creates the settings record if needed and reads it, and saveSettings rewrites it,
 * both in the same three-byte order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class midlet extends MIDlet 
{
    /**
     * showScreen leaves at most one of these three fields non-null.
     */
    public GameScreen gameScreen = null;
    public HelpForm helpForm = null;
    
    public GameCanvas2 menuCanvas = null;
    
    /**
     * Volume levels are not written to the record store.
     */
    public static int[] volumeLevels = {80,80,80};
    
    /**
     * Other classes read these statics (Enemy, for one, checks level). Only soundMode, vibration
     * and level are stored in the record store.
     */
    public static byte level = 0;
    public static byte vibration = 1;
    
    public static byte soundMode = 1;
    public static byte sfxOn = 0;
    public static byte musicOn = 0;
    public static byte unused = 0;
    public static byte paletteIndex = 0;
    public static byte levelAdvanced = 0;
    
    RecordStore recordStore;
    
    /**
     * Type 4 is help, 0 is the game and 3 is the menu. Any other value clears all three screen
     * fields and leaves the display unchanged.
     */
    public final void showScreen(int type)
    {
        gameScreen = null;
        menuCanvas = null;
        helpForm = null;
        
        switch(type)
        {
            case 4: helpForm = new HelpForm(this);
                    Display.getDisplay(this).setCurrent(helpForm); break;
                    
            case 0: gameScreen = new GameScreen(this);
                    Display.getDisplay(this).setCurrent(gameScreen); break;
                    
            case 3: menuCanvas = new GameCanvas2(this);
                    Display.getDisplay(this).setCurrent(menuCanvas);
        }
    }
    
        
    /**
     * Stops startApp from rebuilding the menu when it runs again after pauseApp. destroyApp clears
     * the flag.
     */
    static boolean started = false;
    protected void startApp() throws MIDletStateChangeException 
    {
      if(started) return;
      started = true;
        
      showScreen(3);
    }
    
    
    protected void pauseApp() 
    {
    }
    
    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException 
    {
    started = false;
    }
    
    
    /**
     * Any exception from destroyApp or notifyDestroyed is swallowed.
     */
    public final void quit()
    {
      try
      {
        destroyApp(true);
        notifyDestroyed();
      }
      catch(Exception e) {}
    }
    
    
    /**
     * Overwrites record 1 as three bytes: soundMode, vibration, level. If the record was never
     * created, setRecord throws and nothing is stored.
     */
    public final void saveSettings()
    {
      try
      {
        recordStore = RecordStore.openRecordStore("pref", true);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        dos.writeByte(soundMode);
        dos.writeByte(vibration);
        dos.writeByte(level);
        dos.flush();
              
        byte[] data = baos.toByteArray();
        recordStore.setRecord(1, data, 0, data.length);
        
        recordStore.closeRecordStore();
      }
      catch (Exception e) {}
    }
    
    public final void loadSettings()
    {
      //creates the settings record if missing, then loads it
        
      try //these 3 bytes are always together
      {
        // Pass one: on an empty store, it writes the current static values as record 1, which are
        // the defaults on a first run, so the read below finds a record.
        recordStore = RecordStore.openRecordStore("pref", true);
        
        if(recordStore.getNumRecords() == 0)
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);
          
          dos.writeByte(soundMode);
          dos.writeByte(vibration);
          dos.writeByte(level);
          dos.flush();
                
          byte[] data = baos.toByteArray();
          recordStore.addRecord(data, 0, data.length);
        }

        recordStore.closeRecordStore();
      }
      catch(Exception e) {}
        
      try
      {
        recordStore = RecordStore.openRecordStore("pref", true);
        
        // Pass two reads the bytes in the order saveSettings writes them. Any failure, such as a
        // short record, is swallowed and leaves the fields not yet read at their old values.
        byte[] data = recordStore.getRecord(1);
    
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
    
        soundMode = dis.readByte();
        vibration = dis.readByte();
        level = dis.readByte();
        
        dis.close();
         
        recordStore.closeRecordStore();
      }
      catch (Exception e) {}
    }
}
