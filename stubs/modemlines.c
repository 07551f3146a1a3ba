/* Stand-in for a serial port's modem-control lines, preloaded (LD_PRELOAD) when jSSC drives the
 * DM board stand-in's pseudo-terminal: a pseudo-terminal has no such lines, so TIOCMGET and
 * TIOCMSET fail there with ENOTTY. This answers them as success, every line read as 0; every
 * other ioctl passes through unchanged. A real board on a USB serial port needs none of this. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>

int ioctl(int fd, unsigned long request, ...)
{
	static int (*real_ioctl)(int, unsigned long, ...) ;
	va_list args ;
	va_start(args, request) ;
	void *arg = va_arg(args, void *) ;
	va_end(args) ;
	if(!real_ioctl) { real_ioctl = dlsym(RTLD_NEXT, "ioctl") ; }
	int result = real_ioctl(fd, request, arg) ;
	if(result == -1 && errno == ENOTTY && (request == TIOCMGET || request == TIOCMSET))
	{
		if(request == TIOCMGET) { *(int *) arg = 0 ; }
		return 0 ;
	}
	return result ;
}
