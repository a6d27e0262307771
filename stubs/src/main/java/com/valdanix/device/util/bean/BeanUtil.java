package com.valdanix.device.util.bean;

import org.springframework.beans.BeanUtils;

/**
 * Stand-in for the maker's bean helper: copies the readable properties of a bean into a new instance of a class.
 */
public class BeanUtil {

    public static <T> T copy(Object source, Class<T> targetClass) throws Exception {
        T target = targetClass.getDeclaredConstructor().newInstance();
        BeanUtils.copyProperties(source, target);
        return target;
    }
}
