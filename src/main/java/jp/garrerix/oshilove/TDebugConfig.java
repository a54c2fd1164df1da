/*
 * Reads an optional debug file named _config from the app's external files directory, one
 * key=value pair per line, and keeps the results in its fields. Some keys act on the Avg instance
 * at once: debug turns on its debug flag, and bought updates and saves its authentication state. A
 * missing file leaves every field at its default.
 */
package jp.garrerix.oshilove;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

// Debug config file support
class TDebugConfig {
	private static final String DebugConfigFilename = "_config";
	boolean downloadDisabled = false;
    String url_res = null;
    String url_auth = null;
    String url_auth1 = null;
	Set<Integer> cid = null;
	String aid = null;
	boolean initskip = false;
	int menuHeight = 0;
	boolean orderView = true;
	boolean saveload2 = false;
	boolean messagelayout = false;

	TDebugConfig(Avg avg){
		File debug_config_file = new File(avg.getExternalFilesDir(null), DebugConfigFilename);
		BufferedReader debug_config_reader;
		try {
			debug_config_reader = new BufferedReader(new FileReader(debug_config_file));
		} catch (IOException e) {
			return;
		}
		try {
			while (true) {
				String line = debug_config_reader.readLine();
				if (line == null) {
					break;
				}
				System.out.println(line);
				String[] words = line.split("=");
				// Lines that split into any other number of parts are skipped, e.g. a=b=c, or
				// debug=, which split trims to a single part.
				if(words.length == 2){
					// Any value other than true leaves the debug flag as it was instead of
					// clearing it.
					if("debug".equals(words[0]) && "true".equals(words[1])){
						avg.debugFlag = true;
					}else if("url_res".equals(words[0])){
						url_res = words[1];
					}else if("url_auth".equals(words[0])){
						url_auth = words[1];
					}else if("url_auth1".equals(words[0])){
						url_auth1 = words[1];
					}else if("aid".equals(words[0])){
						aid = words[1];
					}else if("downloaddisabled".equals(words[0])){
						downloadDisabled = "true".equals(words[1]);
					}else if("cid".equals(words[0])){
						// cid values accumulate across lines, so cid=3, 4 followed by cid=7 gives
						// {3, 4, 7}.
						String[] cids = words[1].split(",");
						for (String s : cids) {
							if (cid == null) {
								cid = new HashSet<>();
							}
							cid.add(Integer.parseInt(s.trim()));
						}
					}else if("bought".equals(words[0])){
						avg.authentication.bought = "true".equals(words[1]);
						avg.authentication.save();
					}else if("initskip".equals(words[0])){
						initskip = "true".equals(words[1]);
					}else if("menuheight".equals(words[0])){
						menuHeight = Integer.parseInt(words[1]);
					}else if("orderview".equals(words[0])){
						orderView = "true".equals(words[1]);
					}else if("saveload2".equals(words[0])){
						saveload2 = "true".equals(words[1]);
					}else if("messagelayout".equals(words[0])){
						messagelayout = "true".equals(words[1]);
					}
				}
			}
		} catch (IOException | NumberFormatException e) {
			;
		} finally {
			try {
				debug_config_reader.close();
			} catch (IOException e) {
				;
			}
		}
	}
}
