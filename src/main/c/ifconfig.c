/*
 * ifconfig.so: JNI side of jp.co.bravabex.net.IFConfiguration on Linux.
 * Lists the IPv4 interface labels (eth0, eth0:1, ...) with address, mask, index and MAC,
 * and adds or removes an alias address on a label.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <errno.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <net/if.h>
#include <netinet/in.h>
#include <arpa/inet.h>

static void throwIF(JNIEnv *env, const char *what, const char *name) {
	char msg[256];
	snprintf(msg, sizeof msg, "%s %s: %s", what, name ? name : "", strerror(errno));
	(*env)->ThrowNew(env, (*env)->FindClass(env, "jp/co/bravabex/net/IFConfigurationException"), msg);
}

static jstring addr(JNIEnv *env, struct sockaddr *sa) {
	return (*env)->NewStringUTF(env, inet_ntoa(((struct sockaddr_in *) sa)->sin_addr));
}

JNIEXPORT jobject JNICALL Java_jp_co_bravabex_net_IFConfiguration_ListAdapterInfo(JNIEnv *env, jobject self) {
	jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
	jclass infoClass = (*env)->FindClass(env, "jp/co/bravabex/net/AdapterInfo");
	jmethodID listNew = (*env)->GetMethodID(env, listClass, "<init>", "()V");
	jmethodID listAdd = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
	jmethodID infoNew = (*env)->GetMethodID(env, infoClass, "<init>", "()V");
	jmethodID setName = (*env)->GetMethodID(env, infoClass, "setName", "(Ljava/lang/String;)V");
	jmethodID setDesc = (*env)->GetMethodID(env, infoClass, "setDesc", "(Ljava/lang/String;)V");
	jmethodID setIndex = (*env)->GetMethodID(env, infoClass, "setIndex", "(I)V");
	jmethodID setMac = (*env)->GetMethodID(env, infoClass, "setMacAddress", "(Ljava/lang/String;)V");
	jmethodID addIP = (*env)->GetMethodID(env, infoClass, "addIPAddress", "(Ljava/lang/String;Ljava/lang/String;)V");
	struct ifreq reqs[64];
	struct ifconf conf;
	int fd = socket(AF_INET, SOCK_DGRAM, 0), i;
	jobject list;

	conf.ifc_len = sizeof reqs;
	conf.ifc_req = reqs;
	if (fd < 0 || ioctl(fd, SIOCGIFCONF, &conf) < 0) {
		throwIF(env, "SIOCGIFCONF", NULL);
		if (fd >= 0) close(fd);
		return NULL;
	}
	list = (*env)->NewObject(env, listClass, listNew);
	for (i = 0; i < (int) (conf.ifc_len / sizeof(struct ifreq)); i++) {
		struct ifreq r;
		unsigned char *m;
		char mac[32];
		jobject info = (*env)->NewObject(env, infoClass, infoNew);
		jstring name = (*env)->NewStringUTF(env, reqs[i].ifr_name), ip = addr(env, &reqs[i].ifr_addr), mask;

		(*env)->CallVoidMethod(env, info, setName, name);
		(*env)->CallVoidMethod(env, info, setDesc, name);
		memset(&r, 0, sizeof r);
		strncpy(r.ifr_name, reqs[i].ifr_name, IFNAMSIZ - 1);
		if (ioctl(fd, SIOCGIFINDEX, &r) == 0)
			(*env)->CallVoidMethod(env, info, setIndex, r.ifr_ifindex);
		if (ioctl(fd, SIOCGIFHWADDR, &r) == 0) {
			m = (unsigned char *) r.ifr_hwaddr.sa_data;
			snprintf(mac, sizeof mac, "%x:%x:%x:%x:%x:%x", m[0], m[1], m[2], m[3], m[4], m[5]);
			(*env)->CallVoidMethod(env, info, setMac, (*env)->NewStringUTF(env, mac));
		}
		mask = ioctl(fd, SIOCGIFNETMASK, &r) == 0 ? addr(env, &r.ifr_netmask) : (*env)->NewStringUTF(env, "");
		(*env)->CallVoidMethod(env, info, addIP, ip, mask);
		(*env)->CallBooleanMethod(env, list, listAdd, info);
		(*env)->DeleteLocalRef(env, info);
	}
	close(fd);
	return list;
}

static int setAddr(int fd, unsigned long req, const char *label, const char *text) {
	struct ifreq r;
	struct sockaddr_in *sin = (struct sockaddr_in *) &r.ifr_addr;

	memset(&r, 0, sizeof r);
	strncpy(r.ifr_name, label, IFNAMSIZ - 1);
	sin->sin_family = AF_INET;
	if (inet_pton(AF_INET, text, &sin->sin_addr) != 1) {
		errno = EINVAL;
		return -1;
	}
	return ioctl(fd, req, &r);
}

static int setUp(int fd, const char *label, int up) {
	struct ifreq r;

	memset(&r, 0, sizeof r);
	strncpy(r.ifr_name, label, IFNAMSIZ - 1);
	if (ioctl(fd, SIOCGIFFLAGS, &r) < 0)
		return -1;
	r.ifr_flags = up ? (r.ifr_flags | IFF_UP) : (r.ifr_flags & ~IFF_UP);
	return ioctl(fd, SIOCSIFFLAGS, &r);
}

/* Adds ip/mask as the alias label ifName (e.g. eth0:1); returns 0. */
JNIEXPORT jint JNICALL Java_jp_co_bravabex_net_IFConfiguration_AddIPAddress(JNIEnv *env, jobject self,
		jstring jname, jstring jip, jstring jmask) {
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	const char *ip = (*env)->GetStringUTFChars(env, jip, NULL);
	const char *mask = (*env)->GetStringUTFChars(env, jmask, NULL);
	int fd = socket(AF_INET, SOCK_DGRAM, 0);

	if (fd < 0 || setAddr(fd, SIOCSIFADDR, name, ip) < 0 || setAddr(fd, SIOCSIFNETMASK, name, mask) < 0
			|| setUp(fd, name, 1) < 0)
		throwIF(env, "Cannot add address to", name);
	if (fd >= 0) close(fd);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	(*env)->ReleaseStringUTFChars(env, jip, ip);
	(*env)->ReleaseStringUTFChars(env, jmask, mask);
	return 0;
}

/* Removes the alias label ifName by taking it down. */
JNIEXPORT void JNICALL Java_jp_co_bravabex_net_IFConfiguration_DeleteIPAddress(JNIEnv *env, jobject self,
		jstring jname, jstring jip, jstring jmask) {
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	int fd = socket(AF_INET, SOCK_DGRAM, 0);

	if (fd < 0 || setUp(fd, name, 0) < 0)
		throwIF(env, "Cannot delete address from", name);
	if (fd >= 0) close(fd);
	(*env)->ReleaseStringUTFChars(env, jname, name);
}
