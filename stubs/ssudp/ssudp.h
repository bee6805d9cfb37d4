/* Shared between the parts of the libssudp stand-in. */
#ifndef SSUDP_STANDIN_H
#define SSUDP_STANDIN_H
#include <jni.h>
#include <stddef.h>
#include <netinet/in.h>

/* A Java system property, or def when it is unset. */
void ssudp_property(JNIEnv *env, const char *key, const char *def, char *out, size_t n);
/* ssudp.host at port, resolved. */
int ssudp_resolve(JNIEnv *env, int port, struct sockaddr_in *addr);
/* Sends one datagram to the device behind a link; 0 when sent. */
int ssudp_link_datagram(int link, const void *data, int len);
#endif
