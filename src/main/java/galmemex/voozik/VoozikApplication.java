/*
 * Starts the Spring Boot application. It scans for components under galmemex.voozik and loads
 * application.properties from the classpath, and main passes its arguments straight to
 * SpringApplication.run.
 */
package galmemex.voozik;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.PropertySource;

@SpringBootApplication
@ComponentScan(basePackages = {"galmemex.voozik"})
@PropertySource("classpath:application.properties")
public class VoozikApplication {

	public static void main(String[] args) {	
		SpringApplication.run(VoozikApplication.class, args);		
	} 

}
