/*
 * Indexes pack files and reads single entries from them. initialize chooses the pack list and
 * parses each pack file's header index into packTable, keyed by pack name and then by inner file
 * name. When downloads are disabled the list is built from files in the data directory; otherwise
 * it comes from the download list. read, readSub and copy resolve a request through getFileStat,
 * seek to the entry in its pack file and undo the XOR 0xA7 byte mask. Lookups find nothing until
 * initialize has run.
 */
package jp.garrerix.oshilove;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//----------------------------------------------------------------------------
class TPack
{
	private Avg avg;
	private Map<String, Map<String, FileStat>> packTable = new HashMap<String, Map<String, FileStat>>();
	/**
	 * FileStat.nameindex is a position in these lists, so packTable and this map must come from
	 * the same initialize call.
	 */
	private Map<String, List<String>> packFilenameList;

	TPack( Avg _avg )
	{
		avg = _avg;
	}
	void initialize()
	{
		if( avg.tDebugConfig.downloadDisabled ) packFilenameList = getLocalPackList();
		else                                    packFilenameList = avg.tDownloadFilesBeta.getPackList();

		packTable.clear();
		for( String packname : packFilenameList.keySet() )
		{
			List<String> filenames = packFilenameList.get( packname );
			// Files are parsed in list order and a repeated inner name overwrites its entry, so
			// the later pack file wins.
			for( int i=0; i<filenames.size(); i++ ) makePackTable( packname, filenames.get(i), i );
		}
	}
	private Map<String, List<String>> getLocalPackList()
	{
		List<String> localfiles = new ArrayList<String>();
		File[] files = avg.tStorageBeta.getDataPath().listFiles();
		for( File file : files )
		{
			if( file.isFile() ) localfiles.add( file.getName() );
		}
		return avg.tDownloadFilesBeta.makePackList( localfiles );
	}
	/**
	 * Where one entry lives: its byte offset and length in its pack file, how many leading bytes
	 * are masked, and which file of the pack's list holds it.
	 */
	private class FileStat
	{
		int offset;
		int size;
		int encsize;
		int nameindex;
	}
	private void makePackTable( String packname, String name, int nameindex )
	{
		Map<String, FileStat> table = packTable.get( packname );
		if( table == null )
		{
			table = new HashMap<String, FileStat>();
			packTable.put( packname, table );
		}
		File file = new File( avg.tStorageBeta.getDataPath(), name );
		try( DataInputStream dis = new DataInputStream( new FileInputStream( file.getAbsolutePath() ) ) )
		{
			// The first two header ints are skipped; the third is the byte length of the index
			// that follows.
			dis.readInt();
			dis.readInt();
			int indexSize = dis.readInt();
			byte[] buf = new byte[256];
			while( indexSize > 0 )
			{
				// Every byte of these ints is XORed with 0xA7; the name length is one masked byte,
				// so it is 0 to 255 and fits within buf.
				int offset  = dis.readInt() ^ 0xA7A7A7A7;
				int size    = dis.readInt() ^ 0xA7A7A7A7;
				int namelen = dis.read()    ^ 0xA7;
				dis.read( buf, 0, namelen );
				for( int i=0; i<namelen; i++ ) buf[i] = (byte)(buf[i] ^ 0xA7);
				String filename = new String( buf, 0, namelen, "SJIS" );
				// An entry takes 4 + 4 + 1 + namelen bytes, so a 5-byte name takes 14 off
				// indexSize.
				indexSize -= namelen + 9;

				FileStat stat = table.get( filename );
				if( stat == null )
				{
					stat = new FileStat();
					table.put( filename, stat );
				}
				stat.offset = offset;
				stat.size = stat.encsize = size;
				stat.nameindex = nameindex;

				// media files are only obfuscated in their first 64 bytes
				if( size >= 64 && filename.length() > 4 )
				{
					// Matching is case-sensitive, pos > 0 skips names that start with the dot, and
					// size >= 64 keeps encsize within size: a 1000-byte "bg.png" gets 64, while a
					// 1000-byte "a.txt" keeps 1000.
					int pos = filename.lastIndexOf( '.' );
					if( pos > 0 )
					{
						String ext = filename.substring( pos );
						if( ext.equals(".ogg") || ext.equals(".webp") || ext.equals(".png") || ext.equals(".jpg") ) stat.encsize = 64;
					}
				}
			}
		}
		catch( IOException e )
		{
		}
	}
	Set<String> getFileList( String packname )
	{
		Map<String, FileStat> table = packTable.get( packname );
		if( table != null ) return table.keySet();
		return null;
	}
	/**
	 * For pack "p" and token "t" it tries "pt" first, then "p" only when the token is non-empty.
	 */
	byte[] read( String packname, String filename, int usetype )
	{
		String token = avg.tLanguage.getPath();
		byte[] ret = readSub( packname + token, filename, usetype );
		if( ret == null && token.length() > 0 ) ret = readSub( packname, filename, usetype );	// ローカライズモードの場合ファイルが存在しなければ本リソースを再度検索
		return ret;
	}
	byte[] readSub( String packname, String filename, int usetype )
	{
		byte[] ret = null;
		GetFileStatResult stat = getFileStat( packname, filename, usetype );
		if( stat != null )
		{
			boolean success = false;
			try( RandomAccessFile raf = new RandomAccessFile( new File( avg.tStorageBeta.getDataPath(), stat.packname ), "r" ) )
			{
				raf.seek( stat.stat.offset );
				ret = new byte[stat.stat.size];
				// read can return fewer bytes than asked, so each call fills from position size -
				// remainsize onward.
				for( int remainsize=stat.stat.size; remainsize>0; )
				{
					int nowsize = raf.read( ret, stat.stat.size - remainsize, remainsize );
					if( nowsize == -1 ) break;
					remainsize -= nowsize;
				}
				for( int i=0; i<stat.stat.encsize; i++ ) ret[i] = (byte)(ret[i] ^ 0xA7);
				success = true;
			}
			catch( IOException e )
			{
			}
			if( !success ) ret = null;
		}
		return ret;
	}
	/**
	 * The output file is named after the candidate that matched, which can differ from the
	 * requested name. Returns its absolute path, or null if the entry is missing or any I/O fails.
	 */
	String copy( String packname, String filename, int usetype )
	{
		String path = null;
		GetFileStatResult stat = getFileStat( packname, filename, usetype );
		if( stat != null )
		{
			File file = new File( avg.getFilesDir().getPath(), stat.filename );
			boolean success = false;
			try( RandomAccessFile raf = new RandomAccessFile( new File( avg.tStorageBeta.getDataPath(), stat.packname ), "r" ) )
			{
				try( FileOutputStream out = new FileOutputStream( file ) )
				{
					raf.seek( stat.stat.offset );
					byte[] buf = new byte[4096];
					// Both loops read from one stream position. The first encsize bytes are
					// unmasked in chunks of up to 4096, then size - encsize bytes are copied
					// unchanged, e.g. 64 then 9936 for a 10000-byte png.
					for( int remainsize=stat.stat.encsize; remainsize>0; )
					{
						int size = 4096 < remainsize ? 4096 : remainsize;
						int loadsize = raf.read( buf, 0, size );
						if( loadsize > 0 )
						{
							for( int i=0; i<loadsize; i++ ) buf[i] = (byte)(buf[i] ^ 0xA7);
							out.write( buf, 0, loadsize );
							remainsize -= loadsize;
						}
						else break;
					}
					for( int remainsize=stat.stat.size-stat.stat.encsize; remainsize>0; )
					{
						int size = 4096 < remainsize ? 4096 : remainsize;
						int loadsize = raf.read( buf, 0, size );
						if( loadsize > 0 )
						{
							out.write( buf, 0, loadsize );
							remainsize -= loadsize;
						}
						else break;
					}
					success = true;
				}
			}
			catch( IOException e )
			{
			}
			if( success ) path = file.getAbsolutePath();
		}
		return path;
	}
	private class GetFileStatResult
	{
		String filename;
		FileStat stat;
		String packname;
	}
	/**
	 * TStorageBetaExt yields candidate names one at a time and the first one found in the table
	 * wins. The result is null for an unknown pack, no match, or no file list, and its packname is
	 * the file on disk, not the logical pack.
	 */
	private GetFileStatResult getFileStat( String packname, String filename, int usetype )
	{
		GetFileStatResult ret = null;
		Map<String, FileStat> table = packTable.get( packname );
		if( table != null )
		{
			ret = new GetFileStatResult();
			TStorageBetaExt ext = new TStorageBetaExt( filename, usetype );
			while( (ret.filename = ext.getNext()) != null )
			{
				ret.stat = table.get( ret.filename );
				if( ret.stat != null ) break;
			}
			if( ret.stat != null )
			{
				List<String> packlist = packFilenameList.get( packname );
				if( packlist != null ) ret.packname = packlist.get( ret.stat.nameindex );
				else ret = null;
			}
			else ret = null;
		}
		return ret;
	}
}
