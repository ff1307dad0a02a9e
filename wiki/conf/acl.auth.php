# acl.auth.php
# <?php exit()?>
# Don't modify the lines above
#
# The help pages are read by signed-in users only.
*               @ALL        0
help:*          @user       1
