/*
 * rawsocket.so: JNI side of jp.co.bravabex.net.RawSocket on Linux.
 * Broadcasts an ARP request for a target IPv4 address on the interface whose network holds it,
 * and returns the MAC address that answers ("a:b:c:d:e:f"), or null when none answers in time.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <errno.h>
#include <poll.h>
#include <time.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <net/if.h>
#include <net/if_arp.h>
#include <netinet/in.h>
#include <netinet/if_ether.h>
#include <netpacket/packet.h>
#include <arpa/inet.h>

#define WAIT_MS 1000

static void throwIO(JNIEnv *env, const char *what) {
	char msg[256];
	snprintf(msg, sizeof msg, "%s: %s", what, strerror(errno));
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
}

static long long nowMs(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Finds the interface on the target's network (or holding the sender address): its index, MAC and address. */
static int findIf(int fd, struct in_addr target, struct in_addr sender, int *index, unsigned char *mac,
		struct in_addr *own) {
	struct ifreq reqs[64], r;
	struct ifconf conf;
	int i;

	conf.ifc_len = sizeof reqs;
	conf.ifc_req = reqs;
	if (ioctl(fd, SIOCGIFCONF, &conf) < 0)
		return -1;
	for (i = 0; i < (int) (conf.ifc_len / sizeof(struct ifreq)); i++) {
		struct in_addr a = ((struct sockaddr_in *) &reqs[i].ifr_addr)->sin_addr, m;

		memset(&r, 0, sizeof r);
		strncpy(r.ifr_name, reqs[i].ifr_name, IFNAMSIZ - 1);
		if (ioctl(fd, SIOCGIFNETMASK, &r) < 0)
			continue;
		m = ((struct sockaddr_in *) &r.ifr_netmask)->sin_addr;
		if (a.s_addr == htonl(INADDR_LOOPBACK))
			continue;
		if ((a.s_addr & m.s_addr) != (target.s_addr & m.s_addr) && a.s_addr != sender.s_addr)
			continue;
		r.ifr_name[strcspn(r.ifr_name, ":")] = 0;
		if (ioctl(fd, SIOCGIFINDEX, &r) < 0)
			return -1;
		*index = r.ifr_ifindex;
		if (ioctl(fd, SIOCGIFHWADDR, &r) < 0)
			return -1;
		memcpy(mac, r.ifr_hwaddr.sa_data, 6);
		*own = a;
		return 0;
	}
	errno = ENETUNREACH;
	return -1;
}

JNIEXPORT jstring JNICALL Java_jp_co_bravabex_net_RawSocket_SendARP__Ljava_lang_String_2Ljava_lang_String_2(
		JNIEnv *env, jobject self, jstring jsender, jstring jtarget) {
	const char *s = (*env)->GetStringUTFChars(env, jsender, NULL);
	const char *t = (*env)->GetStringUTFChars(env, jtarget, NULL);
	struct in_addr sender, target, own;
	unsigned char frame[60], mac[6], reply[128];
	struct ether_header *eh = (struct ether_header *) frame;
	struct ether_arp *arp = (struct ether_arp *) (frame + sizeof *eh);
	struct sockaddr_ll ll;
	int fd = -1, index, ok = inet_pton(AF_INET, t, &target) == 1;
	long long end;
	char text[32];
	jstring result = NULL;

	if (inet_pton(AF_INET, s, &sender) != 1 || sender.s_addr == htonl(INADDR_LOOPBACK))
		sender.s_addr = 0;
	(*env)->ReleaseStringUTFChars(env, jsender, s);
	(*env)->ReleaseStringUTFChars(env, jtarget, t);
	if (!ok) {
		errno = EINVAL;
		throwIO(env, "Invalid target address");
		return NULL;
	}
	fd = socket(AF_PACKET, SOCK_RAW, htons(ETH_P_ARP));
	if (fd < 0 || findIf(fd, target, sender, &index, mac, &own) < 0) {
		throwIO(env, "Cannot send ARP");
		if (fd >= 0) close(fd);
		return NULL;
	}
	if (sender.s_addr == 0)
		sender = own;
	memset(frame, 0, sizeof frame);
	memset(eh->ether_dhost, 0xff, 6);
	memcpy(eh->ether_shost, mac, 6);
	eh->ether_type = htons(ETH_P_ARP);
	arp->arp_hrd = htons(ARPHRD_ETHER);
	arp->arp_pro = htons(ETH_P_IP);
	arp->arp_hln = 6;
	arp->arp_pln = 4;
	arp->arp_op = htons(ARPOP_REQUEST);
	memcpy(arp->arp_sha, mac, 6);
	memcpy(arp->arp_spa, &sender, 4);
	memcpy(arp->arp_tpa, &target, 4);
	memset(&ll, 0, sizeof ll);
	ll.sll_family = AF_PACKET;
	ll.sll_ifindex = index;
	ll.sll_halen = 6;
	memset(ll.sll_addr, 0xff, 6);
	if (sendto(fd, frame, sizeof frame, 0, (struct sockaddr *) &ll, sizeof ll) < 0) {
		throwIO(env, "Cannot send ARP");
		close(fd);
		return NULL;
	}
	for (end = nowMs() + WAIT_MS; nowMs() < end;) {
		struct pollfd p = { fd, POLLIN, 0 };
		struct ether_arp *ra = (struct ether_arp *) (reply + sizeof(struct ether_header));

		if (poll(&p, 1, (int) (end - nowMs())) <= 0)
			break;
		if (recv(fd, reply, sizeof reply, 0) < (int) (sizeof(struct ether_header) + sizeof *ra))
			continue;
		if (ntohs(ra->arp_op) == ARPOP_REPLY && memcmp(ra->arp_spa, &target, 4) == 0) {
			snprintf(text, sizeof text, "%x:%x:%x:%x:%x:%x", ra->arp_sha[0], ra->arp_sha[1], ra->arp_sha[2],
					ra->arp_sha[3], ra->arp_sha[4], ra->arp_sha[5]);
			result = (*env)->NewStringUTF(env, text);
			break;
		}
	}
	close(fd);
	return result;
}
