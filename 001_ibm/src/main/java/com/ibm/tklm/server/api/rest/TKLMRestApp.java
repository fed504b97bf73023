/*
 * JAX-RS Application that finds resource classes by listing the files in the
 * com.ibm.tklm.server.api.rest.resources package directory and loading each class by name. For
 * each class it records methods annotated ReadOnly with a property other than WRITE, as lower-case
 * "method-path" keys in two public static sets that RestServletFilter consults. Exact paths go
 * into readableResources, and paths with template parameters go, as regexes, into
 * parametricReadableResources. The sets are filled only as a side effect of getClasses, so they
 * stay empty until the runtime calls it.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.tklm.common.annotations.ReadOnly;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;

public class TKLMRestApp extends Application
{


    /**
     * Shared mutable state whose entries are only ever added; HashSet drops duplicates when
     * getClasses runs again.
     */
    public static Set<String> readableResources = new HashSet<>();
    public static Set<String> parametricReadableResources = new HashSet<>();

   
    
    @Override
    public Set<Class<?>> getClasses()
    {
        Set<Class<?>> classes = new HashSet<Class<?>>();

	try {
		String packageNameOrg = "com.ibm.tklm.server.api.rest.resources";
		String packageName = packageNameOrg.replace(".", "/");
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// The package is resolved through the context class loader and listed with java.io.File,
		// so the listing works only when the package is a directory on disk. A null URL or a null
		// listing throws into the catch below.
		URL packageURL = classLoader.getResource(packageName);
		
		// URLDecoder turns escapes such as %20 in the path back into characters before the File is
		// built.
		File folder = new File(URLDecoder.decode(packageURL.getFile(),"UTF-8"));
		File[] fileList = folder.listFiles();
		
		for(File actual: fileList){
			
			String fileName = actual.getName();
			// Strips the extension, so "Foo.class" becomes "Foo". A name without a dot makes
			// substring throw, which ends the scan; classes added before that point are still
			// returned.
			fileName = fileName.substring(0, fileName.lastIndexOf('.'));
			Class clazz = Class.forName(packageNameOrg + "." + fileName );
			classes.add( clazz );
			System.out.println("clazz=" + clazz);
            System.out.println("clazz name=" + clazz.getName());
    		updateReadableResources(clazz);
		}
		
	} catch(Exception e) {
		// The failure is printed, and the partly filled set is returned rather than the exception
		// being propagated.
		System.out.println("Error while loading REST resource classes - " + e.getMessage());
		e.printStackTrace();
	}
	System.out.println("readable resources=" + readableResources);
	System.out.println("parametric readable resources=" + parametricReadableResources);
	return classes;

    }
    
    /**
     * Adds one key for each public method, inherited ones included, of a class annotated with
     * Path. The HTTP verb comes from GET, PUT, POST or DELETE; if several are present, the later
     * check overrides the earlier one, and methods with none are skipped.
     */
    @SuppressWarnings({ "rawtypes", "unused" })
	private static void updateReadableResources(Class clazz) {

       Path path = (Path) clazz.getAnnotation(Path.class);
       if(path == null)  return;
       String resourcePath = path.value();
	   System.out.println(resourcePath);
       Method methods[] = clazz.getMethods();
       Path subPath;
       for(Method method: methods){
    	   String requestMethod = null;
    	   GET get = method.getAnnotation(GET.class);
           if(get != null) requestMethod = "get";
           PUT put = method.getAnnotation(PUT.class);
           if(put != null) requestMethod = "put";
           POST post = method.getAnnotation(POST.class);
           if(post != null) requestMethod = "post";
           DELETE delete = method.getAnnotation(DELETE.class);
           if(delete != null) requestMethod = "delete";
           if(requestMethod == null) continue;
    	   boolean readableFlag = false;
    	   ReadOnly readable = method.getAnnotation(ReadOnly.class);
    	   if(readable != null) {
    		   readableFlag = true;
    		   if(readable.property().equals(ReadOnly.ReadProperty.WRITE))  // this method is not readable in read-only mode
    			   readableFlag = false;			    	 
    	   }
    	  
    	   if(!readableFlag) continue;  // not readable -> not needed to be captured
    	   subPath = method.getAnnotation(Path.class);
    	   String methodResourcePath = resourcePath;
    	   boolean parametric = false;
    	   // A sub-path is appended after a slash. If it holds a template such as "{id}", the
    	   // whole sub-path becomes the regex "(.*)" and the key goes to the parametric set. Class
    	   // path "v1/X" with GET and sub-path "{id}" gives "get-v1/x/(.*)"; with no sub-path it
    	   // gives "get-v1/x".
    	   if(subPath != null) {
    		   String methodPathValue = subPath.value();
    		   if(methodPathValue.contains("{")) {  
    			   methodPathValue = "(.*)";
    			   parametric = true;
    		   }
    		   methodResourcePath = methodResourcePath + "/" + methodPathValue;
    	   }
    	   if(parametric)
    		   parametricReadableResources.add( requestMethod +"-" + methodResourcePath.toLowerCase() );
    	   else
    		   readableResources.add( requestMethod +"-" + methodResourcePath.toLowerCase() );
    	   
       }
	}
}
