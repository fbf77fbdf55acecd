/*
 * Deploys the MC profile to each enabled environment by building a McDeploySender from its id,
 * running MCProfileDeployer, then shutting the sender down. A RuntimeException for one environment
 * is logged and the loop continues.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.deploy.MCProfileDeployer;
import kd.bos.mc.deploy.service.McDeploySender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCProfileService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MCProfileService.class);
	
	public void doDeploy() throws Exception {
		DynamicObject[] envIds = EnvironmentService.getEnableEnvIdList();
		for (DynamicObject env : envIds) {
			try {
				McDeploySender sender = new McDeploySender(env.getLong("id"));
				new MCProfileDeployer(sender).doDeploy();
				sender.shutdown();
			}catch(RuntimeException e) {
				LOGGER.error("zkurl, zkrootpath, env_type cannot be null {} " + e.getMessage());
			}	
		}
	}
}
