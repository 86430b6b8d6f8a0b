package com.garneza.tsm.base.fields.support;

import com.garneza.tsm.base.fields.FieldMetadataException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class FieldSetMetadataLoaderFactory {
	
	/**
	 * Loaders are kept for the life of the class. A repeated path returns the same instance
	 * without reloading.
	 */
	private static Map<String,FieldSetMetadataLoader> loaders = new HashMap<String,FieldSetMetadataLoader>();

	/**
	 * Create a fieldset metadata loader.
	 * @param metadataPath the file path where fieldset metadata.
	 * @return a FieldSetMetadataLoader.
	 * @throws FieldMetadataException if error loading metadata.
	 */
	public static FieldSetMetadataLoader createLoader(String metadataPath) throws FieldMetadataException{
		File file = new File(metadataPath);
		FieldSetMetadataLoader loader;

		// Files are keyed by the path as given, directories by absolute path. So two spellings of
		// one file path get separate loaders.
		if(!file.isDirectory()){
			loader = loaders.get(metadataPath);
			if(loader == null) {
				loader = new PackFileFieldSetMetadataLoader(metadataPath);
				loaders.put(metadataPath, loader);
			}
			return loader;
		}else{
			loader = loaders.get(file.getAbsolutePath());
			if(loader == null) {
				loader = new DirectoryFieldSetMetadataLoader(file.getAbsolutePath());
				loaders.put(file.getAbsolutePath(), loader);
			}
			return loader;
		}
			
	}
	
	
}
