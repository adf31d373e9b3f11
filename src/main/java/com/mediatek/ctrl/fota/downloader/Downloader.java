/*
 * Drives a firmware download to a USB-attached device. startDownload parses the configuration
 * file, loads the download agent (DA) images and the boot and main region images, and polls for a
 * device. Once a device is found it runs the boot ROM stage and then the DA stage. Every step
 * returns an int status where 0 means success, and the first nonzero status stops the chain and is
 * passed back up. Progress goes out through UpdateProgress as rising percentages, outcomes are
 * broadcast as intents through the stored Context, and platformCode is set from the parsed
 * platform id before the stages run.
 */
package com.mediatek.ctrl.fota.downloader;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public class Downloader extends CommUtil {

    /**
     * Public result codes 1 to 8 for download outcomes; the stage methods here return their own
     * numeric statuses instead.
     */
    public static final int  USB_DEATTACHED      = 1;
    public static final int  USB_DOWNLOAD_FAILED      = 2; 
    public static final int  USB_DOWNLOAD_SUCCESSFUL      = 3;
    public static final int  USB_DEVICE_NOT_FOUND      = 4;
    public static final int  USB_FEATURE_NOT_SUPPORTED      = 5;
    public static final int  USB_DEVICE_LOAD_MISMATCH = 6;
    public static final int  USB_SMART_PHONE_LOAD_NOT_SUPPORT = 7;
    public static final int  USB_PERMISSION_DENY = 8;
	private static final String TAG = "[FOTA_UPDATE][Downloader]";
	
	/**
	 * Set by the DetectDevice polling in startDownload, and reset to false before each polling
	 * loop starts.
	 */
	boolean deviceDetected = false;
	/**
	 * Status of the most recent DA stage call made in runDaStage; it stays -1 until one runs.
	 */
	int lastResult = -1;

	/**
	 * Hold the loaded DA images and flash tables; startDownload replaces them all with fresh
	 * instances on each run, so no data from an earlier attempt carries over.
	 */
	PartitionEntry    intSysramImage = new PartitionEntry(this);
	PartitionEntry    extRamImage = new PartitionEntry(this);
	PartitionEntry    eppImage = new PartitionEntry(this);
	PartitionEntry    norFlashTable = new PartitionEntry(this);
	PartitionEntry    nandFlashTable = new PartitionEntry(this);
	RegionTable     bootLoaderImages = new RegionTable(this);
	RegionTable     mainImages = new RegionTable(this);
	ConfigInfo   configInfo  = new ConfigInfo(this);
	CfgSettings  flashInfo   = new CfgSettings(this);
	/**
	 * Static, so the path set through GetCFGFile is shared by every Downloader instance; it must
	 * be set before startDownload parses it.
	 */
	static String cfgFilePath = "";
	/**
	 * Folder prefix; loadDaImages appends file names such as INT_SYSRAM or EPP to it.
	 */
	String daAgentPath = "Download_Agent/6261/";

	/**
	 * Rejects a null context or callback with IllegalArgumentException before storing them and
	 * calling RegisterFilter.
	 */
	public Downloader(Context context, IDownloadInterface callback) {

		if (context == null) {
			throw new IllegalArgumentException("Context is null");
		}
		if (callback == null){
		    throw new IllegalArgumentException("Callback is null");
		}
		mContext = context;
		sDownloadInterface = callback;
		RegisterFilter();
	}

	/**
	 * Loads the DA files in a fixed order: INT_SYSRAM, EXT_RAM, EPP, NOR_FLASH_TABLE,
	 * NAND_FLASH_TABLE. The first nonzero status from loadImageFile is logged and returned, and
	 * the later files are not loaded.
	 */
	int loadDaImages(String daPath, PartitionEntry intSysramImage, PartitionEntry extRamImage, PartitionEntry eppImage, 
	                 PartitionEntry normalFlashtable, PartitionEntry nandFlashtable,int platform) {
		int status = 0;

		// The third argument is getRamBase for INT_SYSRAM, getRamSize for EXT_RAM and 0 for the
		// other files.
		status = loadImageFile(intSysramImage, daPath+"INT_SYSRAM", getRamBase(platform), false);
		if (status != 0) {
			Log.d(TAG,"ERROR: load_DA() INT_SYSRAM fail! ret = " + status);
			return status;
		}
		status = loadImageFile(extRamImage, daPath+"EXT_RAM", getRamSize(platform), false);
		if (status != 0){
			Log.d(TAG,"ERROR: load_DA() EXT_RAM fail! ret = " + status);
			return status;
		}
		// These platforms have no EPP image
		if(platform != 25185 && platform != 9473 && platform != 9474) {
			status = loadImageFile(eppImage, daPath+"EPP", 0, false);
                        if (status != 0) {
			        Log.d(TAG,"ERROR: load_DA() EPP fail! ret = " + status);
					Log.d(TAG,"ERROR: load_DA(),the platform is " + Integer.toHexString(platform));
					// Only an EPP load failure also broadcasts LOAD_NOT_RIGHT; the other load
					// failures just log and return.
					Intent loadError = new Intent(LOAD_NOT_RIGHT);
					mContext.sendBroadcast(loadError);
			        return status;
                        }
		}
		status = loadImageFile(normalFlashtable, daPath+"NOR_FLASH_TABLE", 0, false);
		if (status != 0){
			Log.d(TAG,"ERROR: load_DA() NOR_FLASH_TABLE fail! ret = " + status);
			return status;
		}
		status = loadImageFile(nandFlashtable, daPath+"NAND_FLASH_TABLE", 0, false);
		if (status != 0) {
			Log.d(TAG,"ERROR: load_DA() NAND_FLASH_TABLE fail! ret = " + status);
			return status;
		}
		return 0;
	}

	/**
	 * Boot ROM handshake. Each call must succeed in this order, and the first nonzero status is
	 * returned; a failed connect maps to 2005. Progress moves from 6 to 28 across this stage.
	 */
	int runBootRomStage(PartitionEntry intSysramImage, PartitionEntry extRamImage, PartitionEntry eppImage, 
	                    CfgSettings flashInfo, boolean alwayGetInfo, boolean useNFB) {
	    byte [] buf = new byte[4];
	    int timeout = 0 ;
	    int status;
	    int remapType;
	    UpdateProgress(6);
	    
	    Log.d(TAG,"Connecting to BootROM................");
	    if (!BootRomStage.connect()) return 2005;
	    
	    UpdateProgress(12);
	    
	    Log.d(TAG,"Disabling watchdog..............");
	    status = BootRomStage.disableWatchdog();
	    if( status != 0) {
	        // A failed watchdog disable is tolerated unless ReceiveDataFromDevice returns -1.
	        if (ReceiveDataFromDevice(buf, timeout) == -1) return status;
	    }
	    UpdateProgress(13);
	    // 1st time read platform code must be succeed, or FAIL.
	    Log.d(TAG,"before bootrom_read_platform_code........platform" + platformCode);
	    status = BootRomStage.readPlatformCode();
	    Log.d(TAG,"after bootrom_read_platform_code........platform" + platformCode);
	    if (status != 0) return status;
	    UpdateProgress(14);
	    Log.d(TAG,"Get BB Code: "+ platformCode);
	    // Chip identification and the power-key setting run only for platform 25185, and charge
	    // control is disabled for 25184 and 25185. UpdateProgress(16) is reported before the
	    // setLongPressPwrKey status is checked.
	    if (platformCode == 25185)
		{
			status = BootRomStage.identifyChip();
			if (status != 0) return status;

			status = BootRomStage.setLongPressPwrKey();
			UpdateProgress(16);
			if (status != 0) return status;
		}
		if ((platformCode == 25185)||(platformCode == 25184)){
			status = BootRomStage.disableChargeControl();
			if (status != 0) return status;
		}

	    Log.d(TAG,"Latching powerkey...");
	    status = BootRomStage.waitForPowerKey();
	    if (status != 0) return status;
	    
	    UpdateProgress(17);
	    Log.d(TAG,"Set Remap...");
	    // Remap type 1 for serial NOR flash and 0 otherwise; the same value is used for both
	    // setRemap calls.
	    if (flashInfo.flashInfo.flashType == FlashType.FLASHType_SERIAL_NOR_FLASH){
	        Log.d(TAG,"XIP");
	        remapType = 1;
	    }else{
	        Log.d(TAG,"Non-XIP");
	        remapType = 0;
	    }
	    status = BootRomStage.setRemap(remapType,platformCode);
	    if (status != 0) return status;
	    UpdateProgress(18);
	    
	    // Uses the same platform exclusions as loadDaImages, so EPP is sent only for platforms
	    // whose EPP file was loaded. An empty image and a failed prepare both return 2036, so the
	    // inner status appears only in the log.
	    if (platformCode != 25185 && platformCode != 9473 && platformCode != 9474){
	        Log.d(TAG,"Send EPP...................");
	        if (eppImage.len == 0) {
	            Log.d(TAG,"ERROR : Send EPP fail, EPP image is not loading yet\n");
	            return 2036;
	        }
	        
	        status = BootRomStage.prepareDownloadAgent(eppImage,flashInfo,useNFB);
	        if (status != 0){
	            Log.d(TAG,"ERROR : Send EPP fail, status code = " + status);
	            return 2036;
	        }
	        UpdateProgress(19);
	    }
	    
	    // The same remap type is set again before the DA is sent
	    status = BootRomStage.setRemap(remapType,platformCode);
	    if (status != 0) return status;
	    UpdateProgress(20);
	    
	    Log.d(TAG,"Sending DA1.............................");

	    status = BootRomStage.sendDownloadAgent(intSysramImage);
	    if (status != 0) return status;
	    
	    // DA2 is sent only when EXT_RAM produced a buffer; a null buf skips straight to the jump.
	    if (extRamImage.buf != null) {
	        UpdateProgress(25);
	        Log.d(TAG,"Sending DA2.............................");
	        Log.d(TAG,"download_agent_TCM.addrrss:" + extRamImage.offset);
	         
	        status = BootRomStage.sendDownloadAgent(extRamImage);
	        if (status != 0) return status;
	    }
		UpdateProgress(28);
		Log.d(TAG,"Transferring control to DA..................");

	    
	    // The jump is issued with the INT_SYSRAM entry even when DA2 was also sent.
	    status = BootRomStage.jumpToDownloadAgent(intSysramImage);
	    if (status != 0) return status;
	    
	    Log.d(TAG,"BootROM stage ................. Done");
	    return 0;
	}
	
	
	
	/**
	 * Loads the boot region into bootImages and then the main region into mainImages; a boot
	 * failure returns before the main region is read.
	 */
	int loadSwImages(ConfigInfo info, RegionTable bootImages, RegionTable mainImages) {
		int status;
		
		status = loadRegionImages(bootImages, info.bootRegion);
		if (status != 0) {
		    Log.d(TAG,"ERROR: load_SW_images() boot regin images fail! ret = %d\n" + status);
		    return status;
		}
		status = loadRegionImages(mainImages, info.mainRegion);
		if (status != 0) {
		    Log.d(TAG,"ERROR: load_SW_images() main regin images fail! ret = %d\n" + status);
		    return status;
		}
		
		return 0;
	}
	
	
	/**
	 * DA stage. It syncs with the DA, checks the chip, checks status, writes the boot loader and
	 * main images, then disconnects. Each result is kept in lastResult, and the first nonzero one
	 * is returned.
	 */
	int runDaStage(PartitionEntry normalFlashtable, PartitionEntry nandFlashtable, RegionTable bootImages, 
	               RegionTable mainImages, boolean erase, boolean fromNFB,int platform) {
	    boolean enableWatchdog = false;
	    
	    Log.d(TAG,"Connecting to DA...");
	    lastResult = DaStage.syncWithDa(normalFlashtable, nandFlashtable,platform);
	    // A sync status of 1016 also broadcasts LOAD_DEVICE_MISMATCH before it is returned.
	    if (lastResult != 0){
			if(lastResult == 1016)
			{
				Intent mismatchError = new Intent(LOAD_DEVICE_MISMATCH);
				mContext.sendBroadcast(mismatchError);
			}
	        return lastResult;
	    }
		// Compares the chip code read during the boot ROM stage with the configured platform id.
		// On a mismatch it broadcasts, disconnects through sendHandshake and returns 5096,
		// whatever the handshake returns.
		if (BootRomStage.getChipCode()!=configInfo.platformId){
	        Intent mismatchError = new Intent(LOAD_DEVICE_MISMATCH);
			mContext.sendBroadcast(mismatchError);
			Log.d(TAG,"Disconnect DA...");
			lastResult = DaStage.sendHandshake();
			return 5096;
		}
	    Log.d(TAG,"Formatting CBR...");
	    UpdateProgress(32);
	    lastResult = DaStage.sendCheckStatus();
	    if (lastResult != 0) return lastResult;
	    
	    UpdateProgress(35);
	    // With no boot images (count 0), skipWrite is called with 0 instead of writing a boot
	    // loader.
	    if (bootImages.count != 0) {
	        Log.d(TAG,"Write Boot loader...");
	        lastResult = DaStage.writeBootLoader(bootImages, fromNFB);
	        if (lastResult != 0) return lastResult;
	    } else {
	        Log.d(TAG,"Get boot loader feature...");
	        lastResult = DaStage.skipWrite(bootImages, 0);
	        if (lastResult != 0) return lastResult;
	    }
	    
	    UpdateProgress(40);
	    
	    // Both modes write the main images with prepareAndWrite, passing 4096; skipped when count
	    // is 0.
	    if (fromNFB) {
	        if (mainImages.count > 0) {
	            Log.d(TAG,"Write NFB images...\n");
	            lastResult = DaStage.prepareAndWrite(mainImages, 4096);
	            if (lastResult != 0) return lastResult;
	        }
	    }else if (mainImages.count > 0) {

	            Log.d(TAG,"Write NOR images...");
	            lastResult = DaStage.prepareAndWrite(mainImages, 4096);
	            if (lastResult != 0) return lastResult;
	    }
	    UpdateProgress(97);
	    // enableWatchdog is set to false above, so this takes the sendHandshake disconnect branch.
	    if(enableWatchdog){
	    	Log.d(TAG,"Enable Watch Dog...");
	    	lastResult = DaStage.sendSpeedSetting((short)64);
	    	if (lastResult != 0) return lastResult;
	    }else {
	        Log.d(TAG,"Disconnect DA...");
	        lastResult = DaStage.sendHandshake();
	        if (lastResult != 0) return lastResult;
	    }
	    
	    UpdateProgress(99);
	    return 0;
	}
	
	/**
	 * Runs the boot ROM stage and then the DA stage. Only a DA stage failure broadcasts
	 * DOWNLOAD_FAIL; a boot ROM failure returns its status without a broadcast. Success broadcasts
	 * DOWNLOAD_SUCCESSFULLY and then reports 100.
	 */
	int runDownloadStages(PartitionEntry intSysramImage, PartitionEntry extRamImage, PartitionEntry normalFlashtable, 
	                      PartitionEntry nandFlashtable, PartitionEntry eppImage, RegionTable bootImages, RegionTable mainImages,
	                      CfgSettings flashInfo, int platform, boolean bootFormat, boolean useNFB) {
	    int status;
	    
	    UpdateProgress(6);
	    
	    status = runBootRomStage(intSysramImage,extRamImage,eppImage,flashInfo,bootFormat,useNFB);
	    if (status != 0) {
	        Log.d(TAG,"Download failed in BootROM stage: error=" + status);
	        
	        return status;
	    }
	    UpdateProgress(30);
	    
	    // bootFormat is passed as runDaStage's erase argument and useNFB as fromNFB, in that
	    // order.
	    status = runDaStage(normalFlashtable,nandFlashtable,bootImages,mainImages,bootFormat,useNFB, platform);
	    if (status != 0) {
	        Log.d(TAG,"Download failed in DA stage: error=" + status);
	        Intent downloadFailed = new Intent(DOWNLOAD_FAIL);			
			mContext.sendBroadcast(downloadFailed);
	        
	        return status;
	    }
		Intent downloadSuccessful = new Intent(DOWNLOAD_SUCCESSFULLY);			
		mContext.sendBroadcast(downloadSuccessful);
	    UpdateProgress(100);
	    return 0;
	}
	
	/**
	 * Only stores the path in the static field and echoes it back; the file is read later by
	 * startDownload.
	 */
	public String GetCFGFile(String config_file){
		cfgFilePath= config_file;
		return cfgFilePath;
	}
	
	/**
	 * Returns true only after both stages succeed. It returns false if USB host is missing, the
	 * config fails to parse, an image fails to load, no device appears, permission is refused or a
	 * stage fails.
	 */
	public boolean startDownload() { 

		Log.d(TAG,"[startDownload] enter!");
		if(!isUsbHostSupported())
		{
			Log.d(TAG,"can not support USB Host Feature");
			Intent noUSBFeature =new Intent(NO_USB_HOST_FEATURE);
			mContext.sendBroadcast(noUSBFeature);
			return false;
		}
	    // Any nonzero parser status or an IOException ends the run with false before any image is
	    // loaded.
	    try {
            intSysramImage = new PartitionEntry(this);
            extRamImage = new PartitionEntry(this);
            eppImage = new PartitionEntry(this);
            norFlashTable = new PartitionEntry(this);
            nandFlashTable = new PartitionEntry(this);
            bootLoaderImages = new RegionTable(this);
            mainImages = new RegionTable(this);
            configInfo  = new ConfigInfo(this);
            flashInfo   = new CfgSettings(this);
            int ret = CfgParser.parseConfigFile(cfgFilePath, configInfo, flashInfo);

            if (ret != 0)
            {
                Log.d(TAG,"CFGFileParser.ParseConfigFile error");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG,"CFGFileParser.ParseConfigFile printStackTrace");
            return false;
        }
	
		int status = 0;
		// The DA files are chosen by the configured platform id, because platformCode is not
		// assigned until the next step.
		status = loadDaImages(daAgentPath,intSysramImage,extRamImage,eppImage,norFlashTable,nandFlashTable,configInfo.platformId);
		if (status != 0){
			Log.d(TAG,"load_DA error..........");
			return false;
		}
		
		// runBootRomStage logs platformCode before and after readPlatformCode.
		platformCode = configInfo.platformId; 
		status = loadSwImages(configInfo, bootLoaderImages, mainImages);
		if (status != 0){
			Log.d(TAG,"load_SW_images error..........");
			return false;		
		}

	    // Each pass sleeps 500 ms and then checks permission. After 20 polls with no device (at
	    // least about 10 seconds), it broadcasts NO_DEVICE_FIND and returns false.
	    int polls = 0;
		deviceDetected = false;
		while (true) {
			if(deviceDetected) {
				UpdateProgress(5);
				// NFB mode is chosen only when the platform id is 25216. The stages receive
				// syncPlatform as the platform and true as bootFormat.
				nfbMode =   (configInfo.platformId) == 25216;  
				status = runDownloadStages(intSysramImage, extRamImage, norFlashTable, nandFlashTable,
												eppImage, bootLoaderImages, mainImages, flashInfo, 
												syncPlatform, true, nfbMode);
				if(status != 0)
				return false;
				Log.d(TAG,"download succefully,thanks.");
				return true;
			} else {
				deviceDetected = DetectDevice();
				// Give up after 20 polls that find no device
				if(!deviceDetected && ++polls >= 20){
					Intent noDevice = new Intent(NO_DEVICE_FIND);			
					mContext.sendBroadcast(noDevice);		
					return false;
				}
			}

			try{
				Thread.sleep(500);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
			// A permission result of 3 ends the loop with false, even while still polling for a
			// device.
			if(GetUserPermission() == 3){
				Log.d(TAG,"user can not give permission.");
				return false;
			}
		}
	}
}
