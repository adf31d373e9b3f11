/*
 * Reads a line-based config file into a ConfigInfo and a CfgSettings by making five separate
 * passes over it, each opening its own reader: the platform, then the boot, control block and main
 * region image lists, then the version, PMIC and flash settings. parseConfigFile runs the passes
 * in that order and returns the first non-zero status, so later passes never run after a failure.
 * Every pass skips lines starting with "#" and echoes each line it reads to standard output. A
 * failure to open the file inside a pass is rethrown unchecked, while errors reading lines return
 * status 5008.
 */
package com.mediatek.ctrl.fota.downloader;

import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

class CfgParser {

    private static final String TAG = "Downloader/CFGParser";

    /**
     * Returns 0 on success, 1002 for a null path, 4058 when the file does not exist, or else the
     * status of the first pass that fails. Fields filled by earlier passes stay set after a later
     * failure. configData's three region lists must be non-null, which the ConfigInfo constructor
     * ensures.
     */
    static int parseConfigFile(String cfgPath, ConfigInfo configData, CfgSettings cfgSettings)
            throws IOException {
        int result = StatusCodes.STATUS_SUCCESS;
        if (cfgPath == null) {
            Log.d(TAG, "Error : CFG path is NULL. Please assign CFG path for parsing.\n");
            return 1002;
        }
        // Only existence is checked here, so a path naming a directory passes this test and fails
        // when a pass opens it, which is then rethrown unchecked.
        File cfgFile = new File(cfgPath);
        if (!cfgFile.exists()) {
            Log.d(TAG, "Error : Open CFG file is failed. Please check CFG path is correct or CFG file exist.\n");
            return 4058;
        }
        // Directory prefix put in front of each image name, so a cfg at dir/a.cfg with the line "-
        // file: boot.bin" gives dir/boot.bin.
        String cfgDir = cfgFile.getParent() + "/";
        result = parseBbInfo(cfgFile, configData);
        if (result != StatusCodes.STATUS_SUCCESS) {
            Log.d(TAG, "Error : Failed to parse BB info, GetBBInfoFromCFG() ret = %d\n" + result);
            return result;
        }
        // Each region pass reads the file from the start, so the three region sections may appear
        // in any order, and each pass appends to its own RegionFiles.
        result = parseRegionImages(cfgFile, cfgDir, "boot_region:", configData.bootRegion);
        if (result != StatusCodes.STATUS_SUCCESS) {
            Log.d(TAG, "Error : Failed to parse boot region images name, GetBootRegionImagesNameFromCFG() ret = %d\n" + result);
            return result;
        }
        result = parseRegionImages(cfgFile, cfgDir, "control_block_region:", configData.cbrRegion);
        if (result != StatusCodes.STATUS_SUCCESS) {
            Log.d(TAG, "Error : Failed to parse CBR region images name, GetCBRImagesNameFromCFG() ret = %d\n" + result);
            return result;
        }
        result = parseRegionImages(cfgFile, cfgDir, "main_region:", configData.mainRegion);
        if (result != StatusCodes.STATUS_SUCCESS) {
            Log.d(TAG, "Error : Failed to parse main region images name, GetMainRegionImagesNameFromCFG() ret = %d\n" + result);
            return result;
        }
        result = parseCfgSettings(cfgFile, cfgSettings);
        if (result != StatusCodes.STATUS_SUCCESS) {
            Log.d(TAG, "Error : Failed to parse ExternalMemorySetting, GetExternalMemorySettingFromCFG() ret = %d\n" + result);
            return result;
        }
        Log.d(TAG, "ParseConfigFile():  Done \n");
        return StatusCodes.STATUS_SUCCESS;
    }

    /**
     * Sets cfgType and the memory version from the "parameters_version" line. Flash lines only
     * count after that line has been seen. Open errors are rethrown unchecked; read errors and an
     * unknown version return 5008.
     */
    static int parseCfgSettings(File cfgFile, CfgSettings cfgSettings) {
        boolean versionFound = false;
        int flashIndex = 0;
        BufferedReader reader = null;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(cfgFile);
            reader = new BufferedReader(fileReader);
        } catch (FileNotFoundException e1) {
            throw sneakyThrow(e1);
        }
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                if (line.startsWith("#")) {
                    continue;
                }
                // For "parameters_version: v3", the split on ":" gives " v3", trimmed to "v3" and
                // compared ignoring case, so "V3" also gives CFGType_V3 with memory version 7; v1
                // gives 5, and v2 and v3.2 give 6.
                if (line.contains("parameters_version: v")) {
                    String[] section = line.split(":");
                    String cfgVersion = section[1].trim();
                    if (cfgVersion.equalsIgnoreCase("v1")) {
                        cfgSettings.cfgType = CfgType.CFGType_V1;
                        cfgSettings.memoryInfo.version = 5;
                    } else if (cfgVersion.equalsIgnoreCase("v2")) {
                        cfgSettings.cfgType = CfgType.CFGType_V2;
                        cfgSettings.memoryInfo.version = 6;
                    } else if (cfgVersion.equalsIgnoreCase("v3.2")) {
                        cfgSettings.cfgType = CfgType.CFGType_V3_1;
                        cfgSettings.memoryInfo.version = 6;
                    } else if (cfgVersion.equalsIgnoreCase("v3")) {
                        cfgSettings.cfgType = CfgType.CFGType_V3;
                        cfgSettings.memoryInfo.version = 7;
                    } else {
                        Log.d(TAG, "ERROR : GetExternalMemorySettingFromCFG() Unkown cfg version = %s\n");
                        reader.close();
                        return 5008;
                    }
                    // Any recognised version sets flash version 1 and opens the flash lines that
                    // follow to counting.
                    cfgSettings.flashInfo.version = 1;
                    versionFound = true;
                    continue;
                }
                // The PMIC line is read whether or not the version line came first, and it needs a
                // space after the colon; a value other than the three listed leaves pmicType
                // unchanged.
                if (line.contains("PMIC: ")) {
                    String[] section = line.split(":");
                    String pmicType = section[1].trim();
                    if (pmicType.equalsIgnoreCase("MT6321")) {
                        cfgSettings.pmicType = PmicType.PMIC_MT6321;
                    } else if (pmicType.equalsIgnoreCase("MT6327")) {
                        cfgSettings.pmicType = PmicType.PMIC_MT6327;
                    } else if (pmicType.equalsIgnoreCase("MT6329")) {
                        cfgSettings.pmicType = PmicType.PMIC_MT6329;
                    }
                    continue;
                }
                if (versionFound) {
                    // Each "- flash_info:" line adds one to both flash counters, so two such
                    // entries give flashCount 2 in flashInfo and in memoryInfo; the counters are
                    // not reset, so parsing twice into the same settings adds up.
                    if (line.contains("- flash_info:")) {
                        cfgSettings.flashInfo.flashCount++;
                        cfgSettings.memoryInfo.flashCount++;                    
                    } else {
                        if (flashIndex < 0) {
                            continue;                                                    
                        }
                        // The value is not trimmed and is matched by substring in the order SF,
                        // NAND, NOR, so "SF_NOR" gives serial NOR flash and anything else leaves
                        // flashType unchanged; with several flash entries the last flash_type line
                        // wins.
                        if (line.contains("flash_type: ")) {
                            String[] section = line.split(":");
                            String type = section[1];
                            if (type.contains("SF")) {
                                cfgSettings.flashInfo.flashType = FlashType.FLASHType_SERIAL_NOR_FLASH;
                            } else if (type.contains("NAND")) {
                                cfgSettings.flashInfo.flashType = FlashType.FLASHType_NAND;
                            } else if (type.contains("NOR")) {
                                cfgSettings.flashInfo.flashType = FlashType.FLASHType_NOR;
                            }
                            continue;
                        }
                        if (line.contains("id_length: ")) {
                            continue;
                        }
                        if (line.contains("flash_id: ")) {
                            continue;
                        }
                        if (line.contains("memory_type: ")) {
                            String[] section = line.split(":");
                            String type = section[1];
                            if (type.contains("DDR_166")
                                    || type.contains("DDR_200")
                                    || type.contains("DDR2_166")
                                    || type.contains("DDR2_200")) {

                            } else if (type.contains("PSRAM")) {
                            }
                        }                    
                    }
                }
            }
        } catch (IOException e) {
            // The reader is closed before returning 5008; settings already written by earlier
            // lines stay set.
            e.printStackTrace();
            closeQuietly(reader);
            return 5008;
        }
        try {
            // Unlike parseBbInfo, a failure closing the reader here is rethrown unchecked instead
            // of being returned as a status.
            reader.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return StatusCodes.STATUS_SUCCESS;
    }

    /**
     * Takes the platform from the first non-comment line containing "platform" and stops reading
     * there, whether or not the chip is recognised. An unrecognised chip leaves platformId
     * unchanged and still returns success. Open errors are rethrown unchecked.
     */
    static int parseBbInfo(File cfgFile, ConfigInfo configData) {
        BufferedReader reader = null;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(cfgFile);
            reader = new BufferedReader(fileReader);
        } catch (FileNotFoundException e1) {
            throw sneakyThrow(e1);
        }
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                if (line.startsWith("#")) {
                    continue;
                }
                // "platform" may appear anywhere in the line, and the first such line ends the
                // search, so any later platform line is never read.
                if (!line.contains("platform")) {
                    continue;
                }
                // Chip names are tested by substring and the first match wins; "platform: MT6261"
                // stores 0x6261, which fits the short field because every id here is below 0x7FFF.
                if (line.contains("MT6250")) {
                    Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x6250\n");
                    configData.platformId = 0x6250;
                    break;
                } else if (line.contains("MT6260")) {
                    Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x6260\n");
                    configData.platformId = 0x6260;
                    break;
                } else if (line.contains("MT6261")) {
                    Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x6261\n");
                    configData.platformId = 0x6261;
                    break;
                } else if (line.contains("MT2501")) {
                    Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x2501\n");
                    configData.platformId = 0x2501;
                    break;
                } else if (line.contains("MT2502")) {
                    Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x2502\n");
                    configData.platformId = 0x2502;
                    break;
                } else if (line.contains("MT6280")) {
                    Log.d(TAG, "GetBBInfoFromCFG() Platform = 0x6280\n");
                    configData.platformId = 0x6280;
                    break;
                } else {
                    Log.d(TAG, "ERROR: GetBBInfoFromCFG() Un-supported platform.\n");
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(reader);
            return 5008;
        }
        try {
            reader.close();
        } catch (IOException e) {
            // Here a close failure becomes status 5008 rather than an unchecked rethrow.
            e.printStackTrace();
            return 5008;
        }
        return StatusCodes.STATUS_SUCCESS;
    }

    /**
     * Appends the image paths listed under regionName to regionFiles and returns 0, or 5008 if
     * reading fails. The section starts after a line containing regionName and ends at the next
     * line containing "_region" that is not a file line; a region that never appears adds nothing
     * and still returns 0. regionFiles.files must hold at least count entries beforehand, because
     * the first count entries are carried over.
     */
    static int parseRegionImages(File cfgFile, String cfgDir, String regionName, RegionFiles regionFiles) {
        boolean regionFound = false;
        BufferedReader reader = null;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(cfgFile);
            reader = new BufferedReader(fileReader);
        } catch (FileNotFoundException e1) {
            throw sneakyThrow(e1);
        }
        // Keys 0 to count-1 hold the existing entries so files can be rebuilt at the end; count 2
        // plus two file lines gives keys 0 to 3 and count 4.
        SparseArray<String> array = new SparseArray<String>();
        for (int i = 0; i < regionFiles.count; i++) {
            array.put(i, regionFiles.files[i]);
        }
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                if (line.startsWith("#")) {
                    continue;
                } else if (line.contains(regionName)) {
                    regionFound = true;
                    continue;
                }
                if (!regionFound) {
                    continue;
                } else if (line.contains("- file: ")) {
                    // Only the text between the first and second colon is kept, trimmed, so "  -
                    // file: main.bin" gives cfgDir + "main.bin". The file test comes before the
                    // "_region" test, so a file name containing "_region" is still taken as a
                    // file.
                    String[] section = line.split(":");
                    String imageName = cfgDir + section[1].trim();
                    array.put(regionFiles.count, imageName);
                    regionFiles.count++;
                    continue;
                } else if (line.contains("_region")) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(reader);
            return 5008;
        }
        try {
            reader.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        // files has exactly count slots, filled in key order from the sparse array, earlier
        // entries included.
        regionFiles.files = new String[regionFiles.count];
        for (int i = 0; i < regionFiles.count; i++) {
            regionFiles.files[i] = array.get(i);
        }
        return StatusCodes.STATUS_SUCCESS;
    }

    // Closes a reader on an error path, where a second error adds nothing.
    private static void closeQuietly(BufferedReader reader) {
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the cast is unchecked and the
        // original FileNotFoundException or IOException propagates as it is. The method never
        // returns; its return type only lets callers write throw so the compiler treats the branch
        // as ended.
        throw (T) thrown;
    }

}
