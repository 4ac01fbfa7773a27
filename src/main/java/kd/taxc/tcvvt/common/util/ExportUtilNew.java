package kd.taxc.tcvvt.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.taxc.tcvvt.common.enums.KjGroupCsvEnum;

/**
 * 会计集团数据 CSV 导出工具（后台任务按文件逐行写出）
 */
public class ExportUtilNew {

    /**
     * Period values as exported: "01" to "09" lose their leading zero, as in the select of
     * KjGroupCsvEnum; "1" to "12" stay as they are.
     */
    public static Map<String, String> getKjqjMapping() {
        Map<String, String> map = new HashMap<>();
        for (int month = 1; month <= 12; month++) {
            map.put(String.valueOf(month), String.valueOf(month));
            map.put(String.format("%02d", month), String.valueOf(month));
        }
        return map;
    }

    /**
     * Writes the head line of the export (the upper-cased aliases of its fields) as a new GBK file.
     */
    public static void writeHead(String entityName, KjGroupCsvEnum kjGroupCsvEnum, String path) {
        StringBuilder head = new StringBuilder();
        writeNext(ExportUtil.getHead(kjGroupCsvEnum), true, head);
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(path)),
                Charset.forName("GBK")))) {
            writer.write(head.toString());
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("writeHead", e.toString()));
        }
    }

    public static void writeNext(String[] nextLine, boolean applyQuotesToAll, StringBuilder content) {
        ExportUtil.writeNext(nextLine, applyQuotesToAll, content);
    }

    /**
     * Saves the zipped export as a temporary file and returns its download url.
     */
    public static String downloadCsv(String fileName, InputStream in) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".zip", in, 5000);
    }
}
