package com.torlelin.manager.config.security;

import com.torlelin.manager.service.impl.UserServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.AnonymousAuthenticationFilter;

/**
 * Every request runs as a ManagerAuthentication made by ManagerAuthenticationFilter. Under the
 * "none" policy nothing is kept between requests; under "cloud" the authentication is kept in the
 * HTTP session. CSRF protection is off: the clients are API clients.
 */
@Configuration
@EnableWebSecurity
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    @Value("${manager.security.policy:none}")
    private String policy;

    @Autowired
    private UserServiceImpl userService;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        boolean cloud = "cloud".equalsIgnoreCase(policy);
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(cloud ? SessionCreationPolicy.IF_REQUIRED : SessionCreationPolicy.STATELESS)
                .and()
                .addFilterBefore(new ManagerAuthenticationFilter(cloud, userService), AnonymousAuthenticationFilter.class)
                .authorizeRequests().anyRequest().permitAll();
    }
}
