ERRALL.LS   Robot Name ROBOT 17-DEC-26 10:00

  1" SYST-026 System normal power up
  2" SRVO-001 Operator panel E-stop
  3" ¼½ÃÑ-023 System error (teach pendant)
  4" SYST-066 Teach pendant communication
