/*
 * Keeps an in-memory list of entered SQL statements and colon commands, capped at the configured
 * maximum. The list is loaded from the history file on construction and rewritten to it by
 * write(). nBase counts entries dropped from the front, so event numbers stay stable: entry i is
 * shown and addressed as nBase + i + 1. search resolves "!!", "!number" and "!prefix" against that
 * list.
 */
package jp.co.telranex.sqltool;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import jp.co.telranex.util.common.CmnStringBuffer;

/**
 *  SQL履歴クラス
 */
public class SqlHistory
{
    /**
     * Count of entries removed from the front so far; it is added to list indices to form event
     * numbers.
     */
    int nBase = 0;
    Vector<String> vecHist = new Vector<String>();
    ToolParam prm;
    
    public SqlHistory(ToolParam prm)
    {
        this.prm = prm;
        read();
    }
    
    /**
     * 履歴読み込み
     */
    public void read()
    {
        String file = prm.getHistoryFile();
        
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            while(true) {
                String line = in.readLine();
                if (line == null) break;
                // Goes through add, so empty lines are skipped and a long file keeps only the
                // newest getMaxHist() lines while nBase grows.
                add(line);
            }
        }
        catch(IOException ie) {
            // An unreadable or missing file leaves whatever history was read so far.
            System.out.println("can't read history [" + file + "]");
            return;
        }
        finally {
            if (in != null) {
                try {in.close();}catch(IOException e){}
            }
        }
    }
    
    /**
     * 履歴書き込み
     */
    public void write()
    {
        // When saving is off, the existing file is left untouched.
        if (prm.isSaveHist() == false) return;
        String file = prm.getHistoryFile();
        try {
            PrintWriter pw =
                new PrintWriter(new FileOutputStream(file));
            for(int i=0; i < vecHist.size(); i++)
            {
                pw.println(vecHist.get(i));
            }
            pw.flush();
            pw.close();
        }
        catch(IOException ie) {
            System.out.println("can't write history [" + file + "]");
        }
    }

    /**
     *  すべての履歴を表示
     */
    public void showAll()
    {
        CmnStringBuffer buf = new CmnStringBuffer();
        for(int i=0; i < vecHist.size(); i++)
        {
            // Event number, e.g. with nBase 3 the first kept entry prints as 4.
            buf.append(String.valueOf(nBase + i + 1));
            buf.setLength(4, false);
            System.out.println(buf.toString() + ": " + vecHist.get(i));
            buf.delete(0, buf.length());
        }
    }
    
    /**
     * 履歴追加
     */
    public void add(String sql)
    {
        if (sql.length() == 0) return;
        vecHist.add(sql);
        // Trims from the oldest end; e.g. with max 2 and entries a,b, adding c removes a, nBase
        // becomes 1, and b remains event 2.
        while(vecHist.size() > prm.getMaxHist())
        {
            vecHist.remove(0);
            nBase++;
        }
    }
    
    /**
     * 履歴検索
     * @param hist 検索文字列
     */
    public String search(String hist)
    {
        int nPos = -1;
        // Precondition: hist is non-empty, since charAt(0) is read first; cmd only passes lines
        // starting with "!".
        if (hist.charAt(0) != '!') return null;
        String buf = hist.substring(1);
        if (buf.length() == 0) return null;
        
        if (buf.startsWith("!") == false) {
            try {
                Integer pos = Integer.valueOf(buf);
                // "!7" with nBase 3 maps to index 3; numbers past the end return null, and numbers
                // at or below nBase give a negative index that ends in the nPos < 0 check,
                // returning null.
                if ((pos.intValue() - nBase - 1) >= vecHist.size()) {
                    return null;
                }
                nPos = pos.intValue() - nBase - 1;
            }
            catch(NumberFormatException ne) {
                // Non-numeric text: the newest entry starting with it wins.
                String tmp;
                for (int i=vecHist.size() - 1; i >= 0; i--)
                {
                    tmp = vecHist.get(i);
                    if (tmp.startsWith(buf) == true) {
                        nPos = i;
                        break;
                    }
                }
            }
        }
        else {
            // "!!" (anything whose text after "!" starts with "!") returns the newest entry, or
            // null when the history is empty.
            if (vecHist.size() > 0) {
                nPos = vecHist.size() - 1;
            }
        }
        if (nPos < 0) {
            return null;
        }
        else {
            return vecHist.get(nPos);
        }
    }
}
