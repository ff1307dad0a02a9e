<?php
/*
 * The help wiki for the tests (build/wiki.sh copies this and adds savedir): the remote API on for
 * the config's user (prop:conf:wiki user/pass), help pages readable by signed-in users, and links
 * in the form /wiki/help/bebasbayar/customer/<page> that HelpActivity catches.
 */
$conf['title']       = 'Panduan BebasBayar';
$conf['useacl']      = 1;
$conf['authtype']    = 'authplain';
$conf['superuser']   = '@admin';
$conf['disableactions'] = 'register';
$conf['remote']      = 1;
$conf['remoteuser']  = 'tamu';
$conf['userewrite']  = 1;
$conf['useslash']    = 1;
$conf['updatecheck'] = 0;
