/*
 * Reads and writes CSV files with Apache Commons CSV, holding each row as a String array. Reading
 * returns the data rows of a file. Writing prints a header record and then one record per array,
 * with "\n" between records; an optional caller hook can reshape the format first. Errors are
 * printed to standard error rather than thrown, so a caller may get an empty list or an incomplete
 * file instead of an exception.
 */
package com.garneza.tsm.util;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

public class CSVUtils {
    private static final String NEW_LINE_SEPARATOR = "\n";
    
    
    /**
     * fileHeader names the columns. Each returned array holds one row's values by position, so the
     * arrays differ in length when the rows do.
     */
    public static List<String[]> readCsvFile(String fileName, String[] fileHeader) {
        FileReader fileReader = null;
        
        CSVParser csvFileParser = null;
         
        
        List<String[]> dataList = new LinkedList<String[]>();
        
        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withHeader(fileHeader);
         
        try {
             
            fileReader = new FileReader(fileName);
             
            csvFileParser = new CSVParser(fileReader, csvFileFormat);
             
            List<CSVRecord> csvRecords = csvFileParser.getRecords();
             
            // the first record is the header line
            for (int i = 1; i < csvRecords.size(); i++) {
                CSVRecord record = csvRecords.get(i);
                String[] data = new String[record.size()];
                int headerIndex = 0;
                
                for (; headerIndex < record.size(); headerIndex++) {
                	data[headerIndex] = record.get(headerIndex);
				}
                
                dataList.add(data);
            }
             
        } 
        catch (Exception e) {
            e.printStackTrace();
        } 
        finally {
            
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
                if (csvFileParser != null) {
                    csvFileParser.close();
                }
            } 
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return dataList;
    }
    
    
    public static void writeCsvFile(String fileName, String[] header, List<String[]> dataList) {
        FileWriter fileWriter = null;
        
        CSVPrinter csvFilePrinter = null;
        
        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withRecordSeparator(NEW_LINE_SEPARATOR);
     
        writeCsv(fileName, header, dataList, fileWriter, csvFilePrinter, csvFileFormat);
    }
    
    /**
     * formaterHander receives the default comma format with "\n" separators. Its return value is
     * the format used for both the header and the rows.
     */
    public static void writeCsvFile(String fileName, String[] header, List<String[]> dataList, CSVFormaterHander formaterHander) {
        FileWriter fileWriter = null;
        
        CSVPrinter csvFilePrinter = null;
        
        CSVFormat csvFileFormat = CSVFormat.DEFAULT.withRecordSeparator(NEW_LINE_SEPARATOR);
        
        csvFileFormat = formaterHander.formaterHander(csvFileFormat);
     
        writeCsv(fileName, header, dataList, fileWriter, csvFilePrinter, csvFileFormat);
    }
    
    
    /**
     * Both callers pass fileWriter and csvFilePrinter as null. They are reassigned here and act
     * only as locals that the finally block can reach.
     */
    private static void writeCsv(String fileName, String[] header, List<String[]> dataList, FileWriter fileWriter,
			CSVPrinter csvFilePrinter, CSVFormat csvFileFormat) {
		try {
             
            fileWriter = new FileWriter(fileName);
             
            csvFilePrinter = new CSVPrinter(fileWriter, csvFileFormat);
            
            // The header is printed first, so it is written even if the row loop fails afterwards.
            csvFilePrinter.printRecord(header);
     
            for (String[] data : dataList) {
            	List<String> dataRecord =  Arrays.asList(data);
                csvFilePrinter.printRecord(dataRecord);
            }
             
            System.out.println("CSV文件创建成功~~~");
        } 
        catch (Exception e) {
            e.printStackTrace();
        } 
        finally {
            
            try {
                if (fileWriter != null) {
                    fileWriter.flush();
                    fileWriter.close();
                }
                if (csvFilePrinter != null) {
                    csvFilePrinter.close();
                }
            } 
            catch (IOException e) {
                e.printStackTrace();
            }
        }
	}


    /**
     * Callback that takes the default CSV format and returns the format writeCsvFile should use.
     */
    public interface CSVFormaterHander{
    	
    	public CSVFormat formaterHander(CSVFormat csvFormat);
    }
}
