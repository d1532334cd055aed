/*
 * Reads the temporary-table monitoring data back from Redis for display. getInstances lists the
 * entries that TmpTableLimiter.acquire writes into the monitor hash, and getInstanceDetails parses
 * every value of any named hash into detail records. Both return null for an empty or missing hash
 * and skip values that fail to parse as JSON.
 */
package kd.bos.limiter.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.limiter.JClient;
import kd.bos.limiter.impl.pojo.TmpTableInstance;
import kd.bos.limiter.impl.pojo.TmpTableInstanceDetail;
import kd.bos.redis.JedisClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmpTableMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TmpTableMonitor.class);

    public static Set<TmpTableInstance> getInstances() {

        Map<String, String> allData;
        try (JedisClient jedis = JClient.get()) {
            allData = jedis.hgetAll(TmpTableLimiter.TMPTABLE_MONITOR_KEY);
        }

        if (allData == null || allData.size() == 0) {
            return null;
        }

        Set<TmpTableInstance> instances = new HashSet<>(16);
        for (Map.Entry<String, String> entry : allData.entrySet()) {

            String key = entry.getKey();

            TmpTableInstance instance;
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                instance = objectMapper.readValue(entry.getValue(), TmpTableInstance.class);
            } catch (Exception e) {
                LOGGER.error("getInstances: An error occurred while reading Json String.", e);
                continue;
            }

            // The key comes from the hash field, since acquire writes the record without one; it
            // is the store key under which the entry was recorded.
            instance.setKey(key);
            instances.add(instance);
        }

        return instances;
    }

    /**
     * Unlike getInstances, the hash fields are discarded and only the parsed values are returned.
     */
    public static Set<TmpTableInstanceDetail> getInstanceDetails(String hashKey) {
        Map<String, String> allData;
        try (JedisClient jedis = JClient.get()) {
            allData = jedis.hgetAll(hashKey);
        }

        if (allData == null || allData.size() == 0) {
            return null;
        }

        Set<TmpTableInstanceDetail> details = new HashSet<>(16);
        for (Map.Entry<String, String> entry : allData.entrySet()) {

            TmpTableInstanceDetail detail;
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                detail = objectMapper.readValue(entry.getValue(), TmpTableInstanceDetail.class);
            } catch (Exception e) {
                LOGGER.error("getInstanceDetails: An error occurred while reading Json String.", e);
                continue;
            }

            details.add(detail);
        }

        return details;
    }
}
