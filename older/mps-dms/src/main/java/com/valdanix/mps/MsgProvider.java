/*
 * Buffers incoming messages in a static bounded queue and hands them to one background consumer
 * thread. That thread reads each message's tag as a business type, looks up the device owner, and
 * publishes a copy to a business-type topic, an owner topic, or both, as the config flags say.
 * Publishing goes through a fixed list of publish services that init creates and starts, and each
 * device key picks one entry by a byte-sum seed.
 */
package com.valdanix.mps;

import com.valdanix.common.util.StringUtils;
import com.valdanix.das.msg.IMsg;
import com.valdanix.device.data.util.Utils;
import com.valdanix.mps.config.MsgPubConfig;
import com.valdanix.mps.service.IMsgPubService;
import com.valdanix.mps.service.IPublishService;
import com.valdanix.mps.util.MyThreadFactory;
import com.valdanix.mps.util.NameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(MsgProvider.BEAN_NAME)
public class MsgProvider implements IMsgPubService,BeanFactoryAware {

	public static final String BEAN_NAME = "mps";

	private static Logger logger = LoggerFactory.getLogger(MsgProvider.class);

	private static final int QUEUE_SIZE = 100000;

	/**
	 * Static, so every instance of the class shares this one queue, which holds at most QUEUE_SIZE
	 * messages.
	 */
	private static BlockingQueue<IMsg> queue = new ArrayBlockingQueue<IMsg>(QUEUE_SIZE);
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Filled in init with PUBLISH_SERVICE_NUMBER entries; positions 0 to PUBLISH_SERVICE_NUMBER -
	 * 1 are exactly the seeds getPublishService accepts.
	 */
	private List<IPublishService> publishServiceList = new ArrayList<IPublishService>();

	private BeanFactory beanFactory;

	private static final int PUBLISH_SERVICE_NUMBER = 2;

	@Autowired
	private MsgPubConfig msgPubConfig;
	
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;

	}

	@PostConstruct
 	public void init() {

		// The single executor thread runs the consumer loop until dispose interrupts it.
		executor.execute(new MsgSender());
		
		String publishServiceBeanName = "PublishServiceImpl";

		IPublishService publishService = null;

		MyThreadFactory threadFactory = new MyThreadFactory("PubServ");
		//初始化mps工作线程
		for (int i = 0; i < PUBLISH_SERVICE_NUMBER; i++) {
			// Each pass asks the bean factory for the same bean name and starts the result on its
			// own thread from the "PubServ" factory.
			publishService = (IPublishService) beanFactory.getBean(publishServiceBeanName);
			publishServiceList.add(publishService);
			threadFactory.newThread(publishService).start();
		}
		logger.info("initPublishService [{}] threads of publish service[{}] ", PUBLISH_SERVICE_NUMBER,
				publishServiceBeanName);
 
	}

	@PreDestroy
	public void dispose() { 
		executor.shutdownNow();
	}
	
	@Override
	public void putToQueue(IMsg iMsg) {
		
		logger.info("received msg: {}",iMsg);

		try {
			// add does not block: when the queue already holds QUEUE_SIZE messages it throws
			// IllegalStateException, which is logged here, and the message is dropped.
			queue.add(iMsg);
		} catch (Exception e) {
			logger.error("put to msg queue error:{}", e.getMessage());
		}
		
	}
 
	
	private class MsgSender implements Runnable {

		private Logger logger = LoggerFactory.getLogger(MsgProvider.class);

		@Override
		public void run() {
			while (true) {
				IMsg iMsg = null;
				try {
					// Waits up to three seconds for a message; on timeout it pauses briefly and
					// loops again.
					iMsg = queue.poll(3, TimeUnit.SECONDS);
					if (iMsg == null) {
						Thread.sleep(100);
						continue;
					}
					process(iMsg);
				} catch (InterruptedException e) {
					// dispose interrupts the wait: the consumer stops.
					return;
				} catch (Exception e) {
					// Any other failure is logged and the loop goes on with the next message.
					logger.error("run error: " + e.getMessage(), e);
				}
			}
		}

		private void process(IMsg iMsg) {

			logger.info("process msg: {}",iMsg);
			
			// 1.检查是否有该消息对应的业务类型
			String businessType = getBusinessType(iMsg);
			// A message whose tag is null or blank is logged and not published.
			if (StringUtils.isBlank(businessType)) {
				logger.warn("msg has no matched businessType");
				return;
			} 

			// 2 发布消息
			try {
				publish(iMsg, businessType);
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		}
		
		/**
		 * 从消息中获取 业务类型. 
		 */
		private String getBusinessType(IMsg iMsg) {
			Object tag = iMsg.getTag();
			return (tag == null ? null : tag.toString());
		}
		
		/**
		 * 发布消息 ,根据配置发送2种类型的消息:
		 * 发送业务消息给第三方应用: topic by businessType
		 * 发送业务消息给第终端用户: topic by businessType + device所属owner 
		 */
		private void publish(IMsg iMsg, String businessType) {

			MyMsg myMsg = null;
			try {
				myMsg = (MyMsg) Utils.copy(iMsg, MyMsg.class);
			} catch (Exception e) {
				logger.error("put to publish queue error:{}", e.getMessage());
				
			}
			 
			// The key is the device type followed by the device id; the owner lookup and
			// getPublishService both use this same key.
			String deviceId = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();
			String ownerId = msgPubConfig.getDms().getOwnerIdByDeviceId(deviceId);
			myMsg.setOwnerId(ownerId);
			
			// The two flags are independent, so one message may go out zero, one or two times;
			// both calls reuse myMsg, and each sets its own topic on it before publishing.
			if(msgPubConfig.isSend2Business()){
				publishByBusinessType(myMsg, businessType);
				
			} 
			
			if(msgPubConfig.isSend2Owner()){
				publishByOwner(myMsg, businessType, ownerId);
			}
			
		} 

		private void publishByBusinessType(MyMsg msg, String businessType) {
			
			logger.info("publishByBusinessType msg: {}",msg);
			
			msg.setTopic(businessType);
			
			String deviceId = msg.getSourceDeviceType() + msg.getSourceDeviceId();
			IPublishService publishService = getPublishService(deviceId);
			if(publishService == null){
				logger.error("no matched publish service for deviceId[{}]", deviceId);
				return;
			}
			
			publishService.publish(msg);
		}
		
		private void publishByOwner(MyMsg msg, String businessType, String ownerId) {
			
			logger.info("publishByOwner msg: {}",msg);
			
			String deviceId = msg.getSourceDeviceType() + msg.getSourceDeviceId();
			if(StringUtils.isBlank(ownerId)){
				logger.warn("no owner for device [{}]", deviceId);
				return;
			} 
			
			// The owner topic joins the business type and the owner id; for example, type "alarm"
			// and owner "u7" give "alarm_u7".
			String topic = businessType + "_" + ownerId;
			msg.setTopic(topic);
			
			IPublishService publishService = getPublishService(deviceId);
			if(publishService == null){
				logger.error("no matched publish service for deviceId[{}]", deviceId);
				return;
			}

			publishService.publish(msg);
		}
		 
		private IPublishService getPublishService(String deviceId){
			// The same device key always gives the same seed, so all of one device's messages go
			// to one list entry; for example, "A1" sums 65 + 49 = 114, and 114 mod 2 = 0 selects
			// the first service.
			int seed = NameUtil.calcSeed(deviceId, PUBLISH_SERVICE_NUMBER);
			
			// The range is checked before indexing the list.
			if(seed < 0 || seed >= PUBLISH_SERVICE_NUMBER ){
				logger.error("seed is not valid: deviceId[{}] seed[{}]", deviceId, seed);
				return null;
			}
			return publishServiceList.get(seed); 
		}
	}
}
