/*
 * Reports whether any active Spring profile name contains the substring "ali". It reads the
 * profiles from the application context's environment on the first call and caches the answer in a
 * field for later calls.
 */
package com.valdanix.mps.config;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ActiveProfileConfig 
{
    @Autowired
    private ApplicationContext context;
    
    private Boolean isAli;
    public boolean isAli()
    {
        if(isAli!=null)
        {
            return isAli;
        }
        // The field is set to false before scanning, so the cached value is false when no profile
        // matches. For example, profiles {"dev","prod-ali"} give true and {"dev"} gives false.
        isAli = false;
        String[] profileArr = context.getEnvironment().getActiveProfiles();
        if(ArrayUtils.isNotEmpty(profileArr))
        {
            for(String item:profileArr)
            {
                if(item.contains("ali"))
                {
                    isAli=true;
                    break;
                }
            }
        }
        return isAli;
    }
}
