/*
 * Command-line entry point: it configures log4j from log.property, builds a Spring context from
 * the first argument and runs the NodeContainer bean.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.node.NodeException;

import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * 节点主类(节点命令行接口)
 *
 */
public class NodeMain {

    static{
        // The file name is relative, so it is resolved against the process working directory.
        PropertyConfigurator.configure("log.property"); // 加入log
    }
	
	/**
	 * 节点命令行入口
	 * @param args 传入参数,第一个应为spring applicationContext的路径,如: classpath:applicationContext.main.xml
	 */
	public static void main(String[] args) {
		// args[0] is required; a "classpath:" prefix picks a classpath context, and anything else
		// is read as a file-system path.
		String applicationContextFile = args[0];
		ApplicationContext ctx = null;
		if(applicationContextFile.startsWith("classpath:")){
			ctx = new ClassPathXmlApplicationContext(applicationContextFile);
		}else{
			ctx = new FileSystemXmlApplicationContext(applicationContextFile);
		}
		// args[1], when given, overrides the default bean name.
		String containerBeanName = "nodeContainer";
		if(args.length > 1){
			containerBeanName = args[1];
		}
		NodeContainer container = (NodeContainer) ctx.getBean(containerBeanName);
		// A NodeException is printed, the context is closed, and the process exits with a failure status.
		try {
			container.run();
		} catch (NodeException e) {
			e.printStackTrace();
			((ConfigurableApplicationContext) ctx).close();
			System.exit(1);
		}
	}

}
