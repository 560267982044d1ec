/*
 * Writes the results table named by StrDefs.RICORDI_CSV in the current output directory. csvHeader
 * creates or empties the file and writes one header row, and each csvWrite appends one row, so on
 * a fresh file csvHeader comes first.
 */
package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class CSVWriter {
	private static File getFile() {
		String out = Parameters.getPath(Key.OUTPUT);
		return Paths.get(out, StrDefs.RICORDI_CSV).toFile();
	}

	public static void csvHeader(List<String> header) {
		try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(), false), CsvPreference.STANDARD_PREFERENCE)) {

		    writer.writeHeader(header.toArray(new String[header.size()]));


		} catch (IOException e) {
			// I/O failures are only printed; callers get no signal that nothing was written.
			e.printStackTrace();
		}
	}


	public static void csvWrite(CellProcessor[] processors, List<Object> data) {
		try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(), true), CsvPreference.STANDARD_PREFERENCE)) {
			    writer.write(data, processors);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
