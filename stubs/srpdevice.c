/*
 * Stand-in for the receipt printer and its cash drawer, which are a device and not here. It opens
 * a pseudo-terminal pair, links the given path to the side that the service opens and prints
 * "PORT <path>". Every byte received is logged in hex on a line "RX ..". Each status query
 * DLE EOT n (n = 1..4) is answered with a byte computed from the current state: paper present or
 * empty, cover open or closed, drawer open or closed. ESC p opens the drawer; GS v 0 raster data
 * is passed over. The state changes while it runs through lines written to the file <path>.cmd
 * ("paper empty", "paper ok", "cover open", "cover closed", "drawer open", "drawer closed"),
 * which is read and removed. No printing is rendered.
 *
 * Usage: srpdevice <path>
 */
#define _XOPEN_SOURCE 600
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static int paperEmpty, coverOpen, drawerOpen;

static unsigned char status(int n)
{
    switch (n) {
    case 1: return drawerOpen ? 0x12 : 0x16;
    case 2: return 0x12 | (coverOpen ? 0x04 : 0) | (paperEmpty ? 0x20 : 0);
    case 3: return 0x12;
    default: return paperEmpty ? 0x72 : 0x12;
    }
}

static void readCommands(const char *file)
{
    char line[64];
    FILE *f = fopen(file, "r");

    if (f == NULL)
        return;
    while (fgets(line, sizeof line, f) != NULL) {
        if (strncmp(line, "paper ", 6) == 0)
            paperEmpty = strncmp(line + 6, "empty", 5) == 0;
        else if (strncmp(line, "cover ", 6) == 0)
            coverOpen = strncmp(line + 6, "open", 4) == 0;
        else if (strncmp(line, "drawer ", 7) == 0)
            drawerOpen = strncmp(line + 7, "open", 4) == 0;
    }
    fclose(f);
    unlink(file);
    printf("STATE paper=%s cover=%s drawer=%s\n", paperEmpty ? "empty" : "ok",
           coverOpen ? "open" : "closed", drawerOpen ? "open" : "closed");
}

int main(int argc, char **argv)
{
    unsigned char buf[4096], cmd[8];
    char cmdFile[4096];
    int master, slave, len = 0;
    long skip = 0;
    struct termios tio;
    const char *name;

    if (argc != 2) {
        fprintf(stderr, "usage: %s <path>\n", argv[0]);
        return 2;
    }
    setvbuf(stdout, NULL, _IOLBF, 0);
    master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0 || grantpt(master) < 0 || unlockpt(master) < 0 || (name = ptsname(master)) == NULL) {
        perror("pty");
        return 1;
    }
    /* The slave stays open here, raw, so nothing is echoed and the master never sees a hang-up. */
    slave = open(name, O_RDWR | O_NOCTTY);
    if (slave < 0 || tcgetattr(slave, &tio) < 0) {
        perror(name);
        return 1;
    }
    cfmakeraw(&tio);
    tcsetattr(slave, TCSANOW, &tio);
    unlink(argv[1]);
    if (symlink(name, argv[1]) < 0) {
        perror(argv[1]);
        return 1;
    }
    snprintf(cmdFile, sizeof cmdFile, "%s.cmd", argv[1]);
    printf("PORT %s\n", name);

    for (;;) {
        struct pollfd wait = { master, POLLIN, 0 };
        ssize_t count, i;

        if (access(cmdFile, F_OK) == 0)
            readCommands(cmdFile);
        if (poll(&wait, 1, 100) <= 0)
            continue;
        count = read(master, buf, sizeof buf);
        if (count <= 0)
            continue;
        printf("RX");
        for (i = 0; i < count; i++)
            printf(" %02x", buf[i]);
        printf("\n");

        for (i = 0; i < count; i++) {
            unsigned char b = buf[i];

            if (skip > 0) {
                skip--;
                continue;
            }
            if (len == 0 && b != 0x10 && b != 0x1B && b != 0x1D)
                continue;
            cmd[len++] = b;
            if (len == 1)
                continue;
            if (cmd[0] == 0x10) {            /* DLE EOT n */
                if (cmd[1] != 0x04)
                    len = 0;
                else if (len == 3) {
                    unsigned char reply = status(b);
                    if (b >= 1 && b <= 4)
                        write(master, &reply, 1);
                    len = 0;
                }
            } else if (cmd[0] == 0x1B) {     /* ESC p m t1 t2 kicks the drawer open */
                if (b == 'p')
                    drawerOpen = 1;
                len = 0;
            } else if (len == 2 && b != 'v') {
                len = 0;
            } else if (len == 3 && b != '0') {
                len = 0;
            } else if (len == 8) {           /* GS v 0 m xL xH yL yH, then the raster data */
                skip = (long) (cmd[4] | cmd[5] << 8) * (cmd[6] | cmd[7] << 8);
                len = 0;
            }
        }
    }
}
